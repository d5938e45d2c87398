package com.selrirex.browserdownloader.analytic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The install referrer's values, kept in the default preferences.
 */
public class InstallReffersLogic {
    public static final String SP_UTM_SOURCE = "sp_utm_source";

    /**
     * The stored utm_source, or "" before the referrer was read.
     */
    public static String getInstallSource(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SP_UTM_SOURCE, "");
    }
}
