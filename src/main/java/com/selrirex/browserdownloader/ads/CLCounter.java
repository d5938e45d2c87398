/*
 * Counts events over a rolling day in a static count mirrored to the default SharedPreferences.
 * init restores the saved count, and inc raises it, first resetting when over 24 hours have passed
 * since the stored timestamp. isCountReached compares the count against a limit.
 */
package com.selrirex.browserdownloader.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CLCounter {
    private static final String sp_key_clc = "sp_key_clc";
    private static final String sp_key_clt = "sp_key_clt";
    private static int count = 0;

    /**
     * True only above maxCount; for example, with maxCount 3 it is true at a count of 4.
     */
    public static boolean isCountReached(Context mContext, int maxCount) {
        return count > maxCount;
    }

    public static void init(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        count = prefs.getInt(sp_key_clc, 0);
    }

    public static void resetCount() {
        count = 0;
    }

    public static void inc(Context mContext, int maxCount) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long lastCountTime = prefs.getLong(sp_key_clt, 0L);
        long now = System.currentTimeMillis();
        // The span is 86,400,000 ms; with no saved time the default 0 makes the first call reset.
        if (now - lastCountTime > (1000 * 60 * 60 * 24)) {
            resetCount();
        }

        // The count stops at 100.
        if (count < 100) {
            count = count + 1;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(sp_key_clc, count);
        // The timestamp freezes once the limit is passed, so the day is counted from the last
        // increment within the limit.
        if (!isCountReached(mContext, maxCount)) {
            editor.putLong(sp_key_clt, now);
        }
        editor.apply();
    }
}
