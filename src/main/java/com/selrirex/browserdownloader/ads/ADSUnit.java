/*
 * Wraps one interstitial ad from either AdMob or Audience Network, chosen by the type string given
 * to the constructor; any type other than "admob" takes the Audience Network path. Loaded ads live
 * in static fields shared by every instance, while the listener and the showing flag belong to
 * each instance. Callers request with initAd or preloadAd, check isLoaded, then call
 * showInterstitial; load, close and failure events come back through OnADListener. Static
 * timestamps with a 15-second window let callers space ads out through isTimeToShowAD and
 * isTimeToShowADResume.
 */
package com.selrirex.browserdownloader.ads;

import android.app.Activity;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.selrirex.browserdownloader.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class ADSUnit {
    public static final String ADTYPE_ADMOB = "admob";
    public static final String ADTYPE_FBAD = "fbad";

    public static final String AD_SIZETYPE_NATIVE = "native";

    public static final String AD_SIZETYPE_BANNER = "banner";
    public static final String AD_SIZETYPE_BANNER2 = "banner2";

    public static final String AD_SIZETYPE_INTER = "inter";
    public static final String AD_SIZETYPE_INTER2 = "inter2";

    public static final String AD_SIZETYPE_REWARD = "reward";

    /**
     * Changed only through setIsFirstRun; nothing in this class sets it.
     */
    private static boolean isFirstRun = false;

    /**
     * Static, so one loaded AdMob ad is shared by all instances; it is set on load and cleared on
     * show or on a failed load.
     */
    public static InterstitialAd mInterstitialAd = null;
    private static boolean isFBADInitialized = false;
    /**
     * Static; each Audience Network request destroys the previous ad and replaces it.
     */
    public static com.facebook.ads.InterstitialAd mInterstitialFBAd = null;
    private Activity context;
    private OnADListener delegate;

    private String currentADType;
    /**
     * Stamped here whenever an interstitial is dismissed or fails; isTimeToShowAD measures from
     * it.
     */
    public static long onPauseTime = 0L;

    public static long lastShownAdsChange = 0L;
    /**
     * Stamped on every show attempt, even one that finds no ad to show.
     */
    public static long lastShownAds = 0L;

    final static int MAX_SECONDS_BEFORE_ADS = 15;

    /**
     * True once more than 15,000 ms have passed since onPauseTime. For example, an ad closed at
     * 100,000 ms gives true from 115,001 ms. With the initial 0 it is true right away.
     */
    public static boolean isTimeToShowAD() {
        return System.currentTimeMillis() - onPauseTime > MAX_SECONDS_BEFORE_ADS * 1000;
    }

    /**
     * The same 15-second window, measured from the last show attempt.
     */
    public static boolean isTimeToShowADResume() {
        return System.currentTimeMillis() - lastShownAds > MAX_SECONDS_BEFORE_ADS * 1000;
    }

    /**
     * Makes no request; initAd or preloadAd must be called before anything can load.
     */
    public ADSUnit(Activity mContext, String _currentADType, OnADListener listener) {
        context = mContext;
        delegate = listener;
        currentADType = _currentADType;
    }

    /**
     * Uses the unit ID from the string resource directly, not from ADSIDsFetcher. Results arrive
     * later through the callback.
     */
    private void requestNewInterstitial_ADMOB() {
        AdRequest adRequest = new AdRequest.Builder().build();
        String id = context.getString(R.string.bd_unitid);

        InterstitialAd.load(context, id, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                if (delegate != null) delegate.onAdLoaded();

                // A fresh callback is attached to each loaded ad. Both dismissal and failure to
                // show stamp onPauseTime and notify the listener; a show failure is reported
                // through onAdFailedToLoad with its AdError code.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        ADSUnit.onPauseTime = System.currentTimeMillis();
                        isShowing = false;
                        if (delegate != null) delegate.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        ADSUnit.onPauseTime = System.currentTimeMillis();
                        isShowing = false;
                        if (delegate != null) delegate.onAdFailedToLoad(adError.getCode());
                    }


                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared once shown, so isLoaded turns false and the same ad cannot be
                        // shown twice; a new initAd is needed.
                        mInterstitialAd = null;
                        isShowing = true;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                mInterstitialAd = null;
                isShowing = false;
                if (delegate != null) delegate.onAdFailedToLoad(loadAdError.getCode());
            }
        });
    }


    /**
     * Set from the result of showInterstitial and by SDK callbacks; setShowing lets callers
     * override it.
     */
    private boolean isShowing = false;

    /**
     * Returns true only when an ad was handed to the SDK. lastShownAds is stamped after the
     * null-context check, whether or not an ad is ready.
     */
    private boolean showInterstitial_ADMOB() {
        if (context == null) {
            return false;
        }

        lastShownAds = System.currentTimeMillis();
        // The finishing check keeps the ad from being shown over an activity that is closing.
        if (mInterstitialAd != null && !context.isFinishing()) {
            mInterstitialAd.show(context);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Thrown when the placement ID is empty; initAd turns it into onAdFailedToLoad(-111).
     */
    static class FBADPlacemntIDEmptyException extends Exception {

    }

    /**
     * The static flag means the SDK is initialized once per process. The old ad is destroyed first
     * so only one Audience Network interstitial exists.
     */
    private void requestNewInterstitial_FBAD() throws FBADPlacemntIDEmptyException {
        if (!isFBADInitialized) {
            AudienceNetworkAds.initialize(context);
            isFBADInitialized = true;
        }

        if (mInterstitialFBAd != null) {
            mInterstitialFBAd.destroy();
            mInterstitialFBAd = null;
        }

        // Instantiate an InterstitialAd object.
        String placemntID = context.getString(R.string.bd_fbad_placement_id);
        // The remote-config ID for the current traffic source replaces the resource value; the
        // resource value stays when none is stored or the stored one is empty.
        placemntID = ADSIDsFetcher.getADUnitID(context, ADTYPE_FBAD, AD_SIZETYPE_INTER, placemntID);
        if (!placemntID.isEmpty()) {
            mInterstitialFBAd = new com.facebook.ads.InterstitialAd(context, placemntID);
        } else {
            throw new FBADPlacemntIDEmptyException();
        }

        // Create listeners for the Interstitial Ad
        InterstitialAdListener listener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                isShowing = true;
            }

            // Dismissal stamps onPauseTime, which restarts the 15-second window in isTimeToShowAD.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                ADSUnit.onPauseTime = System.currentTimeMillis();
                isShowing = false;
                if (delegate != null) delegate.onAdClosed();
            }

            // Any SDK error, at load or at display, is reported as a load failure and also stamps
            // onPauseTime.
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // Ad error callback
                Log.e("FBADS", "Interstitial ad failed to load: " + adError.getErrorMessage() + " code=" + adError.getErrorCode());
                ADSUnit.onPauseTime = System.currentTimeMillis();
                isShowing = false;
                if (delegate != null) delegate.onAdFailedToLoad(adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                if (delegate != null) delegate.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        // Loading is asynchronous; the outcome arrives only through the listener above.
        mInterstitialFBAd
                .loadAd(
                        mInterstitialFBAd.buildLoadAdConfig()
                                .withAdListener(listener)
                                .build());
    }

    /**
     * Needs an ad that is loaded and not invalidated; lastShownAds is stamped even when nothing is
     * shown.
     */
    private boolean showInterstitial_FBAD() {
        lastShownAds = System.currentTimeMillis();

        if (mInterstitialFBAd != null && mInterstitialFBAd.isAdLoaded() && !mInterstitialFBAd.isAdInvalidated()) {
            mInterstitialFBAd.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does not check invalidation, so isLoaded can be true while showInterstitial returns false.
     */
    private boolean isLoaded_FBAD() {
        return mInterstitialFBAd != null && mInterstitialFBAd.isAdLoaded();
    }

    /**
     * Any type other than ADTYPE_ADMOB is treated as Audience Network here and in the other
     * dispatch methods.
     */
    public boolean isLoaded() {
        if (currentADType.equals(ADTYPE_ADMOB)) {
            return isLoaded_ADMOB();
        } else {
            return isLoaded_FBAD();
        }
    }

    /**
     * Both branches return false as written.
     */
    public boolean isLoading() {
        if (currentADType.equals(ADTYPE_ADMOB)) {
            return isLoading_ADMOB();
        } else {
            return isLoading_FBAD();
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * isShowing first records whether the ad was handed off; SDK callbacks then update it on
     * display, dismissal or error.
     */
    public void showInterstitial() {
        if (currentADType.equals(ADTYPE_ADMOB)) {
            isShowing = showInterstitial_ADMOB();
        } else {
            isShowing = showInterstitial_FBAD();
        }
    }

    public void setShowing(boolean b) {
        this.isShowing = b;
    }

    /**
     * Any exception from the Audience Network request becomes onAdFailedToLoad(-111); AdMob
     * failures arrive through the load callback.
     */
    public void initAd() {
        Log.d("ADSUnit", "initAd");
        if (currentADType.equals(ADTYPE_ADMOB)) {
            requestNewInterstitial_ADMOB();
        } else {
            try {
                requestNewInterstitial_FBAD();
            } catch (Exception e) {
                e.printStackTrace();
                if (delegate != null) delegate.onAdFailedToLoad(-111);
            }
        }
    }

    /**
     * Lets callers report a failure of their own to the listener with code -222.
     */
    public void failedLoad() {
        if (delegate != null) delegate.onAdFailedToLoad(-222);
    }

    /**
     * Same as initAd.
     */
    public void preloadAd() {
        initAd();
    }

    public static boolean isIsFirstRun() {
        return isFirstRun;
    }

    private boolean isLoaded_ADMOB() {
        return mInterstitialAd != null;
    }

    private boolean isLoading_ADMOB() {
        return false;
    }

    private boolean isLoading_FBAD() {
        return false;
    }

    public static void setIsFirstRun(boolean b) {
        isFirstRun = b;
    }

    public void setListener(OnADListener onADListener) {
        delegate = onADListener;
    }

    /**
     * onAdFailedToLoad receives SDK error codes, including show failures, or the local codes -111
     * and -222.
     */
    public interface OnADListener {
        void onAdFailedToLoad(int errorCode);

        void onAdClosed();

        void onAdLoaded();
    }
}
