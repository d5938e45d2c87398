package com.selrirex.browserdownloader.Activity;

import android.app.Activity;
import android.content.Context;

import com.selrirex.browserdownloader.Unit.BrowserUnit;

/**
 * An activity of the app, shown in the language chosen in settings.
 */
public class BDBaseActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(BrowserUnit.languageContext(base));
    }
}
