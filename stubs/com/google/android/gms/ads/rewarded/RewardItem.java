/*
 * Stand-in for Google Mobile Ads' reward (not served); the app reads nothing from it.
 */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
