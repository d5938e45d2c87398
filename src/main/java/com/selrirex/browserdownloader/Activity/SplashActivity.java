/*
 * Runs the startup sequence. onCreate counts the launch, reads the referrer and starts the remote
 * config fetch with a two-callback receiver. onInitComplete continues to the splash ad without
 * checking its success flag. onInitCompleteEx stores the ad ids from the config and schedules the
 * background work. When the product is owned, showSplashAd goes straight to openBrowser. Otherwise
 * the interstitial is shown as soon as it loads, and either closing it or a load failure calls
 * openBrowser. openBrowser either starts the browser or opens a password dialog that repeats until
 * the right password is entered or the user cancels, which leaves the app.
 */
package com.selrirex.browserdownloader.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selrirex.browserdownloader.CryptUtils;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.View.BDToast;
import com.selrirex.browserdownloader.ads.ADSIDsFetcher;
import com.selrirex.browserdownloader.ads.ADSUnit;
import com.selrirex.browserdownloader.ads.PurchaseUtils;
import com.selrirex.browserdownloader.analytic.BckgNotifyWorker;
import com.selrirex.browserdownloader.analytic.FirebaseEvents;
import com.selrirex.browserdownloader.analytic.InstallReffersLogic;

/**
 * The launcher: counts the start, reads the install referrer, fetches remote config, stores the
 * ad unit ids and schedules the background notices from it, shows the splash interstitial unless
 * the product is owned, asks for the password when the lock is on, then opens the browser, with
 * the config or without it.
 */
public class SplashActivity extends BDBaseActivity {
    /**
     * Launch counter that only grows; it is never reset here.
     */
    private static final String SP_START_COUNT = "sp_start_count";

    private ADSUnit splashAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        countStart();
        InstallReffersLogic.readReferrer(this);

        RemoteConfigUnit.initConfig(this, new RemoteConfigUnit.RemoteConfigReceiver() {
            @Override
            public void onInitComplete(boolean suc) {
                showSplashAd();
            }

            @Override
            public void onInitCompleteEx(FirebaseRemoteConfig rc) {
                // Called with the fetched config object, so both the ad ids and the notification
                // schedule come from this fetch.
                ADSIDsFetcher.fetchIDs(SplashActivity.this, rc);
                BckgNotifyWorker.sheduleAll(SplashActivity.this);
            }
        });
    }

    private void countStart() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int starts = sp.getInt(SP_START_COUNT, 0) + 1;
        sp.edit().putInt(SP_START_COUNT, starts).apply();
        // Matches exactly once, on the second launch; later launches pass it by.
        if (starts == 2) {
            FirebaseEvents.sendSecondOpen(this);
        }
    }

    /**
     * The interstitial of the network remote config names; the browser opens when it closes or
     * fails to load.
     */
    private void showSplashAd() {
        if (PurchaseUtils.isPurchased(this)) {
            openBrowser();
            return;
        }
        splashAd = new ADSUnit(this, RemoteConfigUnit.getCurrentADType(this), new ADSUnit.OnADListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                openBrowser();
            }

            @Override
            public void onAdClosed() {
                openBrowser();
            }

            @Override
            public void onAdLoaded() {
                // Shown the moment it loads, so the splash waits only as long as the load takes.
                splashAd.showInterstitial();
            }
        });
        splashAd.initAd();
    }

    /**
     * With the password lock on, the browser opens only for the right password.
     */
    private void openBrowser() {
        // A late ad callback, for example after startBrowser has already finished the activity,
        // does nothing. This way no dialog appears on a dead window and the browser is not started
        // twice.
        if (isFinishing() || isDestroyed()) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean(getString(R.string.sp_passwordlock), false)) {
            askPassword(sp.getString(getString(R.string.sp_passwordlock_pass), ""));
        } else {
            startBrowser();
        }
    }

    /**
     * The hash is the stored preference value; each attempt is compared against it.
     */
    private void askPassword(final String hash) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // setCancelable(false) leaves only the two buttons; the negative one finishes the splash
        // without opening the browser.
        new AlertDialog.Builder(this)
                .setTitle(R.string.password_title)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_button_positive, (dialog, which) -> {
                    String password = input.getText().toString().trim();
                    // Empty input is refused before hashing; the hash is md5 of DEFAULT_SALT
                    // followed by the trimmed input.
                    if (!password.isEmpty() && CryptUtils.salt_md5(password, CryptUtils.DEFAULT_SALT).equals(hash)) {
                        startBrowser();
                    } else {
                        BDToast.show(this, R.string.password_wrong);
                        // A wrong entry opens a fresh dialog, so the loop continues until the
                        // password matches or the user cancels.
                        askPassword(hash);
                    }
                })
                .setNegativeButton(R.string.dialog_button_negative, (dialog, which) -> finish())
                .show();
    }

    private void startBrowser() {
        startActivity(new Intent(this, BrowserActivity.class));
        // Finishing means Back from the browser does not return to the splash.
        finish();
    }
}
