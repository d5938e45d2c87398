/*
 * Holds a context and a StartAppAdUnitListener, but its init and lifecycle methods have empty
 * bodies, so calling them has no effect and the listener is never called here.
 */
package com.selrirex.browserdownloader.ads;

import android.content.Context;

public class StartAppAdUnit {

    private Context context;
    private StartAppAdUnitListener delegate;

    public StartAppAdUnit(Context context, StartAppAdUnitListener delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    public interface StartAppAdUnitListener {
        void onFailedToReceiveAd(String message);
        void adHidden();
    }

    public void initStartAppAd(){
    }

    public void onResume() {
    }

    public void onPause() {

    }

    public void onBackPressed() {

    }

}
