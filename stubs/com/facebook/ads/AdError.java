/*
 * Stand-in for Facebook Audience Network's error (not served): a code and a message.
 */
package com.facebook.ads;

public class AdError {
    public static final int NO_PLACEMENT_ID = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
