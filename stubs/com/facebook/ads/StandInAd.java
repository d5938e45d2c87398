/*
 * Stand-in for Facebook Audience Network (not served): what the stand-in interstitial and native
 * ads share. A load with a non-empty placement id succeeds on the main looper, an empty one
 * fails; the load config carries the listener.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public abstract class StandInAd<L extends AdListener> implements Ad {
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String placementId;
    protected L listener;
    private boolean loaded = false;
    private boolean destroyed = false;

    protected StandInAd(String placementId) {
        this.placementId = placementId;
    }

    protected String getPlacementId() {
        return placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        listener = config.listener;
        MAIN.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (TextUtils.isEmpty(placementId)) {
                listener.onError(this, new AdError(AdError.NO_PLACEMENT_ID, "no placement id"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public class LoadConfigBuilder {
        private L listener;

        public LoadConfigBuilder withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }

    public class LoadConfig {
        private final L listener;

        LoadConfig(L listener) {
            this.listener = listener;
        }
    }
}
