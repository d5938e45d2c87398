/*
 * Static helpers that read billing identifiers from string resources and keep the owned flag in
 * the default shared preferences under one key.
 */
package com.selrirex.browserdownloader.ads;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selrirex.browserdownloader.R;

public class PurchaseUtils {
    public static String getCurrentProductID(Context context){
        return context.getString(R.string.bp_product_id);
    }

    public static String getCurrentLicenseKey(Context context){
        return context.getString(R.string.bp_license_key);
    }

    public static boolean isSubscription(){
        return false;
    }

    /**
     * Whether the product is owned, as the browser last learnt it from billing.
     */
    public static boolean isPurchased(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sp_purchased", false);
    }

    public static void setPurchased(Context context, boolean purchased){
        // apply writes to disk in the background, but isPurchased sees the new value at once
        // because both read the same preferences instance.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sp_purchased", purchased).apply();
    }
}
