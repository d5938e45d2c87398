/*
 * Stand-in for Google Mobile Ads' interstitial (not served); see StandInAd.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInAd;

/**
 * show displays nothing, unlike Google Mobile Ads; it only posts the callbacks.
 */
public class InterstitialAd extends StandInAd {

    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        load(adUnitId, new InterstitialAd(adUnitId), callback);
    }

    public void show(Activity activity) {
        showAndClose(null);
    }
}
