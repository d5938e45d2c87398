package com.selrirex.browserdownloader.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.ads.ADSIDsFetcher;
import com.selrirex.browserdownloader.analytic.BckgNotifyWorker;

/**
 * The launcher: fetches remote config, stores the ad unit ids and schedules the background
 * notices from it, then opens the browser, with the config or without it.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        RemoteConfigUnit.initConfig(this, new RemoteConfigUnit.RemoteConfigReceiver() {
            @Override
            public void onInitComplete(boolean suc) {
                openBrowser();
            }

            @Override
            public void onInitCompleteEx(FirebaseRemoteConfig rc) {
                ADSIDsFetcher.fetchIDs(SplashActivity.this, rc);
                BckgNotifyWorker.sheduleAll(SplashActivity.this);
            }
        });
    }

    private void openBrowser() {
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(this, BrowserActivity.class));
        finish();
    }
}
