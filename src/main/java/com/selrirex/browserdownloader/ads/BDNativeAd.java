/*
 * Base class for a native ad slot in BrowserActivity that decides when to show, hide or reload the
 * ad; subclasses do the actual work in hideAd, internalShowAd, refreshAd and destroyAd.
 * prepareAndShowAd delays the first show by a remote-config number of seconds. showAd hides the
 * slot while the current tab shows a real page, and caps displays with counters that subclasses
 * increase.
 */
package com.selrirex.browserdownloader.ads;

import android.os.Handler;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.Browser.AlbumController;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.View.BDRelativeLayout;
import com.selrirex.browserdownloader.View.BDWebView;

public abstract class BDNativeAd {

    protected BrowserActivity activity;
    protected boolean isShowAds;
    /**
     * After 3 counted shows, the next showAd reloads the ad instead of showing it again.
     */
    protected final int REFRESH_AD_SHOW = 3;
    protected int currentRefreshAdShownCount = 0; //記錄 reload ad 次數
    protected int maxAdShownCount = 0; //最大次數
    protected int allAdShownCount = 0; //記錄 show ad 次數
    protected boolean mFirstShow = true;

    public BDNativeAd(BrowserActivity _activity, boolean isShow) {
        activity = _activity;
        isShowAds = isShow;
        // Runs during construction, before subclass field initializers, so overrides must not rely
        // on subclass fields.
        internalInit();
    }

    protected void internalInit() {
        maxAdShownCount = RemoteConfigUnit.getNativeAdShowCnt(activity);
    }

    /**
     * On the first call a delay of zero or less shows nothing. mFirstShow is cleared anyway, so
     * later calls show at once.
     */
    public void prepareAndShowAd() {
        int delay = RemoteConfigUnit.getNativeAdShowAfterSeconds(activity);
        if (!mFirstShow) {
            showAd();
        } else {
            if (delay > 0)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                    }
                }, delay * 1000);
        }
        mFirstShow = false;
    }

    public void showAd() {
        AlbumController currentAlbumController = activity.getCurrentAlbumController();
        if (currentAlbumController instanceof BDWebView) {
            BDWebView bdWebView = ((BDWebView) currentAlbumController);

            String url = bdWebView.getUrl();
            if (url == null) {
                url = "";
            }

            // A blank URL or one starting with "data" counts as an empty page, so the ad may show.
            if (!url.equals("") && !url.startsWith("data")) {
                //有 url 就不顯示 ads
                hideAd();
                return;
            }
        } else if (currentAlbumController instanceof BDRelativeLayout) {
            hideAd();
            return;
        }

        // For example, with a cap of 5, every call after the fifth counted show hides the ad; a
        // cap of 0 keeps it hidden.
        if (allAdShownCount >= maxAdShownCount) {
            hideAd();
        } else {
            if (currentRefreshAdShownCount >= REFRESH_AD_SHOW) {
                currentRefreshAdShownCount = 0;
                refreshAd();
            } else {
                internalShowAd();
            }
        }
    }

    protected abstract void hideAd();

    protected abstract void internalShowAd();

    public abstract void refreshAd();

    public abstract void destroyAd();
}
