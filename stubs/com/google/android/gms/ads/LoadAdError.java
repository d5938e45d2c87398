/*
 * Stand-in for Google Mobile Ads' load error (not served).
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int NO_UNIT_ID = 1;

    public LoadAdError(int code) {
        super(code);
    }
}
