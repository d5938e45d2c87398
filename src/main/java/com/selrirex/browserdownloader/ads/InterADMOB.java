/*
 * Loads an AdMob interstitial on request and shows it later if one is ready. initAd or preloadAd
 * starts an asynchronous load, and its callback stores the ad in a static field. showInterstitial
 * uses the ad only while that field is set. The field is cleared when the ad goes full screen or a
 * load fails, so each loaded ad is shown at most once and a new load must be started before the
 * next show.
 */
package com.selrirex.browserdownloader.ads;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.selrirex.browserdownloader.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterADMOB {
    private final String                      LOG_TAG                 = "InterADMOB";
    private Activity context;
    /**
     * Static, so every instance reads and clears the same ad; null means no ad is ready.
     */
    public static InterstitialAd mInterstitialAd;

    public InterADMOB(Activity context) {
        this.context = context;
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        String        bp_inter_unit = context.getString(R.string.bp_unitid);
        String        bd_inter_unit = context.getString(R.string.bd_unitid);

        // The load is asynchronous: this call returns at once and the field stays null until
        // onAdLoaded runs.
        InterstitialAd.load(context,bd_inter_unit, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Returns true only when a loaded ad was passed to show; false means nothing was ready, for
     * example when called before the load started by initAd has finished.
     */
    public boolean showInterstitial() {
        if (mInterstitialAd != null){
            mInterstitialAd.show(context);
            return true;
        }
        return  false;
    }

    public void initAd(){
        Log.d(LOG_TAG, "initAd");
        requestNewInterstitial();
    }

    private boolean isLoading() {
        return false;
    }

    private boolean isLoaded() {
        return mInterstitialAd != null;
    }

    /**
     * Same as initAd: each call starts a new load whose result replaces the stored ad when it
     * arrives.
     */
    public void preloadAd(){
        initAd();
    }
}
