/*
 * Stand-in for Facebook Audience Network's interstitial (not served); see StandInAd. A show
 * reports displayed, then dismissed, on the main looper, and the ad is used up.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd extends StandInAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public void show() {
        Log.i("StandInAd", "shown " + getPlacementId());
        final InterstitialAdListener shownTo = listener;
        destroy();
        MAIN.post(() -> {
            if (shownTo != null) {
                shownTo.onInterstitialDisplayed(this);
                shownTo.onInterstitialDismissed(this);
            }
        });
    }
}
