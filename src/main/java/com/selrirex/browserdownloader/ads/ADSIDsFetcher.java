/*
 * Copies ad unit IDs from Firebase Remote Config into the default SharedPreferences, and later
 * looks up the one that fits this install's traffic source. fetchIDs builds a key for every mix of
 * ad network, ad slot type and known traffic source, reads each value from remote config and
 * stores it under a derived preference key. getADUnitID rebuilds the same key from a single chosen
 * traffic source and returns the stored value or the caller's fallback. Lookups therefore see
 * whatever remote config returned at the last fetchIDs call.
 */
package com.selrirex.browserdownloader.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selrirex.browserdownloader.analytic.InstallReffersLogic;

import java.util.ArrayList;

public class ADSIDsFetcher {
    private static final String TAG = ADSIDsFetcher.class.getSimpleName();

    public static void fetchIDs(final Context mContext, final FirebaseRemoteConfig mFirebaseRemoteConfig) {
        String rc_key;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // "organic" is always present, so every slot gets an organic entry; one more source is
        // added for each referrer field that is set.
        ArrayList<String> trafficTypes = new ArrayList<String>() {{
            add("organic");
        }};

        // Empty defaults mean a referrer value that was never saved adds no traffic source.
        String utm_medium = sharedPreferences.getString(InstallReffersLogic.SP_UTM_MEDIUM, "");
        String utm_campaign = sharedPreferences.getString(InstallReffersLogic.SP_UTM_CAMPAIGN, "");
        String promo = sharedPreferences.getString("sp_promo", "");

        if (!TextUtils.isEmpty(utm_medium)) {
            trafficTypes.add("utm_medium_" + utm_medium);
        }

        if (!TextUtils.isEmpty(utm_campaign)) {
            trafficTypes.add("utm_campaign_" + utm_campaign);
        }

        if (!TextUtils.isEmpty(promo)) {
            trafficTypes.add("promo_" + promo);
        }

        // Writes 2 networks × 6 slot types × 1 to 4 sources, so 12 to 48 entries. For example,
        // with only utm_medium "cpc" saved, it stores both admob_native_organic and
        // admob_native_utm_medium_cpc, among others.
        for (String t : adTypes) {
            for (String s : adSizeTypes) {
                for (String traffic : trafficTypes) {
                    rc_key = getRCKey(t, s, traffic);
                    // Trimmed so stray whitespace in the remote value does not end up in the
                    // stored ID.
                    String unit_id = mFirebaseRemoteConfig.getString(rc_key).trim();
                    Log.d(TAG, rc_key + "=" + unit_id);
                    editor.putString(getSPRCKey(rc_key), unit_id);
                }
            }
        }
        // commit writes every entry in one synchronous batch before the method returns.
        editor.commit();
    }

    public static ArrayList<String> adTypes = new ArrayList<String>() {{
        add(ADSUnit.ADTYPE_ADMOB);
        add(ADSUnit.ADTYPE_FBAD);
    }};
    public static ArrayList<String> adSizeTypes = new ArrayList<String>() {{
        add(ADSUnit.AD_SIZETYPE_NATIVE);
        add(ADSUnit.AD_SIZETYPE_BANNER);
        add(ADSUnit.AD_SIZETYPE_BANNER2);
        add(ADSUnit.AD_SIZETYPE_INTER);
        add(ADSUnit.AD_SIZETYPE_INTER2);
        add(ADSUnit.AD_SIZETYPE_REWARD);
    }};

    /**
     * For example, ("fbad", "inter", "organic") gives "fbad_inter_organic".
     */
    protected static String getRCKey(String adType, String sizeType, String trafficSource) {
        return adType + "_" + sizeType + "_" + trafficSource;
    }

    /**
     * For example, "fbad_inter_organic" becomes "sp_fbad_inter_organic_unit_id".
     */
    protected static String getSPRCKey(String _rcKey) {
        return "sp_" + _rcKey + "_unit_id";
    }

    /**
     * Precedence is campaign, then medium unless it is "organic", then promo, then "organic". For
     * example, an empty campaign, medium "organic" and promo "x" give "promo_x". Only this one
     * source is used for lookups.
     */
    protected static String getCurrentTrafficSource(SharedPreferences sharedPreferences) {
        String utm_campaign = sharedPreferences.getString(InstallReffersLogic.SP_UTM_CAMPAIGN, "");
        if (!TextUtils.isEmpty(utm_campaign)) {
            return "utm_campaign_" + utm_campaign;
        }
        String utm_medium = sharedPreferences.getString(InstallReffersLogic.SP_UTM_MEDIUM, "");
        if (!TextUtils.isEmpty(utm_medium)) {
            if (!TextUtils.equals(utm_medium, "organic")) {
                return "utm_medium_" + utm_medium;
            }
        }

        String promo = sharedPreferences.getString("sp_promo", "");
        if (!TextUtils.isEmpty(promo)) {
            return "promo_" + promo;
        }

        return "organic";
    }

    /**
     * Returns defaultVal when the key is missing or its stored value is empty, such as a remote
     * key that had no value when fetchIDs ran.
     */
    public static String getADUnitID(Context mContext, String adType, String sizeType, String defaultVal) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String id = sharedPreferences.getString(getSPRCKey(getRCKey(adType, sizeType, getCurrentTrafficSource(sharedPreferences))), defaultVal);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        return defaultVal;
    }
}
