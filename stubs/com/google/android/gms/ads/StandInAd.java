/*
 * Stand-in for Google Mobile Ads (not served): what the stand-in interstitial and rewarded ads
 * share. A load with a non-empty unit id succeeds on the main looper, an empty one fails; a show
 * reports shown, then the reward of a rewarded ad, then closed, on the main looper.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class StandInAd {
    private static final String TAG = "StandInAd";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;

    protected StandInAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static <T extends StandInAd> void load(final String adUnitId, final T ad, final AdLoadCallback<T> callback) {
        MAIN.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.NO_UNIT_ID));
            } else {
                Log.i(TAG, "loaded " + adUnitId);
                callback.onAdLoaded(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * Shows nothing and closes at once, always granting a rewarded ad's reward; the real ad waits
     * for the user.
     */
    protected void showAndClose(final OnUserEarnedRewardListener rewardListener) {
        MAIN.post(() -> {
            Log.i(TAG, "shown " + adUnitId);
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) callback.onAdShowedFullScreenContent();
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem());
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
