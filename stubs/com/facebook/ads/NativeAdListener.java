/*
 * Stand-in for Facebook Audience Network's native listener (not served).
 */
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
