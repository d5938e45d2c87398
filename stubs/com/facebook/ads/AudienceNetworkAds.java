/*
 * Stand-in for Facebook Audience Network's SDK start (not served): nothing to start.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
