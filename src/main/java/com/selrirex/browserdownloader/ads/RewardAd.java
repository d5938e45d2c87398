/*
 * Loads one AdMob rewarded ad when constructed and, when asked, shows it and unlocks a proxy in
 * the list adapter once the user earns the reward. The ad sits in a field that the load callback
 * sets and that is cleared when the ad shows or is dismissed. Nothing here starts another load, so
 * each instance can show at most one ad.
 */
package com.selrirex.browserdownloader.ads;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;
import com.selrirex.browserdownloader.View.ProxyListAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardAd {

    private RewardedAd mRewardedVideoAd;
    private final Activity context;

    public RewardAd(Activity context) {
        this.context = context;
        loadRewardedVideoAd();
    }

    private void loadRewardedVideoAd() {
        // Looks up the rewarded unit id through ADSIDsFetcher with the AdMob type and reward size.
        String reward_unit = ADSIDsFetcher.getADUnitID(context, ADSUnit.ADTYPE_ADMOB, ADSUnit.AD_SIZETYPE_REWARD, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(context,reward_unit, adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mRewardedVideoAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        // Until this runs the field is null, so a showAd call made before the load
                        // finishes does nothing.
                        mRewardedVideoAd = rewardedAd;
                    }
                });
    }

    /**
     * Does nothing when no ad is loaded, so the caller gets no signal and the proxy stays locked.
     */
    public void showAd(final ProxyListAdapter adapter, final BDProxyItem proxyItem){
        if(mRewardedVideoAd != null){
            mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    mRewardedVideoAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {

                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    mRewardedVideoAd = null;
                }
            });
            mRewardedVideoAd.show(context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Runs only when the SDK reports the reward, so closing the ad early leaves
                    // the proxy locked.
                    adapter.unlockProxy(proxyItem);
                }
            });
        }
    }
}
