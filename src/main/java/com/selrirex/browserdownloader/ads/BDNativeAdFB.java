package com.selrirex.browserdownloader.ads;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook native ad shown inside fb_native_ad_container.
 */
public class BDNativeAdFB extends BDNativeAd {
    private static final String TAG = BDNativeAdFB.class.getSimpleName();

    public BDNativeAdFB(BrowserActivity activity, boolean isShow) {
        super(activity, isShow);
    }

    private NativeAd nativeAd;
    private NativeAdLayout nativeAdLayout;
    private LinearLayout adView;

    @Override
    protected void internalInit() {
        super.internalInit();
        // Runs from the base constructor, so the SDK is initialized before any refreshAd.
        AudienceNetworkAds.initialize(activity);
    }

    @Override
    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public void refreshAd() {
        // Instantiate a NativeAd object.
        String defaultPlacementId = "YOUR_FB_NATIVE_PLACEMENT_ID";
        // Uses the ID stored for fbad, native and the current traffic source, else the default.
        String placementID = ADSIDsFetcher.getADUnitID(activity, ADSUnit.ADTYPE_FBAD, ADSUnit.AD_SIZETYPE_NATIVE, defaultPlacementId);
        // Replacing nativeAd here makes listeners of earlier requests ignore their late loads. The
        // previous ad is destroyed first.
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = new NativeAd(activity, placementID);

        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(TAG, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
                // A failed request is dropped, so the next show asks again.
                if (nativeAd == ad) nativeAd = null;

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Race condition, load() called again before last ad was displayed
                Log.d(TAG, "Native ad onAdLoaded!");
                // Only the most recent request may show. Loads from older NativeAd objects are
                // dropped.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }

                // Goes through showAd, so the URL and count limits are checked again.
                showAd();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(TAG, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(TAG, "Native ad impression logged!");
            }
        };

        // Request an ad
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
    }

    @Override
    protected void hideAd() {
        ((NativeAdLayout) activity.findViewById(R.id.fb_native_ad_container)).removeAllViews();
    }

    @Override
    protected void internalShowAd() {
        if (nativeAd != null && nativeAd.isAdLoaded()) {
            inflateAd(nativeAd);
            // Counters advance only when an ad view was actually inflated.
            ++currentRefreshAdShownCount;
            ++allAdShownCount;
        } else if (nativeAd == null) {
            // With no ad yet, a request is made instead. Display then happens from onAdLoaded, as
            // it does for a request still loading.
            refreshAd();
        }
    }

    private void inflateAd(NativeAd nativeAd) {
        // Unregister last ad
        nativeAd.unregisterView();

        // Set up the Native Ad View
        nativeAdLayout = activity.findViewById(R.id.fb_native_ad_container);
        LayoutInflater inflater = activity.getLayoutInflater();
        adView = (LinearLayout) inflater.inflate(R.layout.fb_native_layout, null);

        // Add the AdOptionsView, in place of the ad view shown before
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);
        LinearLayout adChoicesContainer = activity.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(activity, nativeAd, nativeAdLayout);
        // Clearing first keeps repeated inflations from stacking AdOptionsView icons.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        MediaView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space, so the layout does not shift.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action respond to clicks.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }
}
