/*
 * Fetches a fixed set of Firebase Remote Config parameters, copies them into SharedPreferences,
 * and serves them back through static getters that need no network. Until initConfig has succeeded
 * once, each getter returns its own hard-coded default. After that, it returns the stored server
 * value. All values share the default preferences file, keyed by the RC_ constants, except
 * RC_CHATK, which is kept in a separate private file named "chk". Callers learn when the fetch
 * ends through RemoteConfigReceiver.
 */
package com.selrirex.browserdownloader.Unit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.selrirex.browserdownloader.ads.ADSUnit;

public class RemoteConfigUnit {
    private static final String TAG = "RemoteConfigUnit";
    /**
     * Measured in seconds, because it is passed to setFetchTimeoutInSeconds.
     */
    private static final long FETCH_TIMEOUT = 30;

    /**
     * Each key names both the Remote Config parameter and its SharedPreferences entry, so renaming
     * one changes what is read from the server and orphans the value stored under the old name.
     */
    private static final String RC_NATIVEAD_SHOW_CNT = "nativead_show_cnt";
    private static final String RC_NATIVEAD_SHOW_AFTER_SECONDS = "nativead_show_after_seconds";
    private static final String RC_HP_LINK = "hp_link";
    private static final String RC_ADTYPE = "splash_ad_type";
    private static final String RC_SHOWPURCHASEAFTERDOWNLOAD = "showpurchase_afterdownload";
    private static final String RC_SHOWBACKAD = "show_backad";
    private static final String RC_SHOWLINKCLICKEDAD = "show_link_clicked_ad";
    private static final String RC_SHOWLINKCLICKEDAD_SOURCE = "RC_SHOWLINKCLICKEDAD_SOURCE";
    private static final String RC_SHOW_EXIT_DIALOG = "RC_SHOW_EXIT_DIALOG";
    private static final String RC_PROXYLIST_URL = "RC_PROXYLIST_URL";
    private static final String RC_PROXYLIST = "RC_PROXYLIST";
    private static final String RC_PROXYLIST_AD = "RC_PROXYLIST_AD";
    private static final String RC_PROXYLIST_AD_DELAY = "RC_PROXYLIST_AD_DELAY";
    private static final String RC_VPN_ENABLE = "RC_VPN_ENABLE";
    private static final String RC_VPN_COUNTRIES = "RC_VPN_COUNTRIES";
    private static final String RC_VPN_SIMPLELIST = "RC_VPN_SIMPLELIST";

    private static final String RC_SOURCES_PUSH = "RC_SOURCES_PUSH";

    private static final String RC_CHATCONTEXT_LENGTH = "RC_CHATCONTEXT_LENGTH";
    private static final String RC_CHATMESBEFOREAD_COUNT = "RC_CHATMESBEFOREAD_COUNT";
    private static final String RC_CHATMESPERDAY_COUNT = "RC_CHATMESPERDAY_COUNT";
    private static final String RC_CHATK = "RC_CHATK";

    /**
     * Completion callback for initConfig; both methods are called from the fetch task's listener,
     * not from initConfig's caller.
     */
    public interface RemoteConfigReceiver {
        void onInitComplete(boolean suc);
        void onInitCompleteEx(FirebaseRemoteConfig rc);
    }

    /**
     * Returns at once; the fetch, the preference writes and the callbacks all happen later in the
     * completion listener, and delegate may be null.
     */
    public static void initConfig(final Context context, final RemoteConfigReceiver delegate){
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // With a one-hour minimum interval, a call made within an hour of the last successful
        // fetch is answered from the cached config instead of the server.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600).setFetchTimeoutInSeconds(FETCH_TIMEOUT)
                .build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // addOnCompleteListener without an executor runs the listener on the main thread, so the
        // preference writes and delegate calls happen there.
        mFirebaseRemoteConfig.fetchAndActivate()
        .addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                Log.d(TAG, "OnCompleteListener.onComplete");

                // A successful task may still report that nothing new was activated; the values
                // are reread from the active config and written out again either way.
                if (task.isSuccessful()) {
                    // Narrowing the long to int keeps only the low 32 bits, so a server value of
                    // 4294967297 is stored as 1.
                    int nativeAdShowCnt = (int) mFirebaseRemoteConfig.getLong(RC_NATIVEAD_SHOW_CNT);
                    int nativeAdShowAfterSeconds = (int) mFirebaseRemoteConfig.getLong(RC_NATIVEAD_SHOW_AFTER_SECONDS);
                    String hpLink = mFirebaseRemoteConfig.getString(RC_HP_LINK).trim();
                    String adType = mFirebaseRemoteConfig.getString(RC_ADTYPE).trim();
                    boolean showPurchaseAfterDownload = mFirebaseRemoteConfig.getBoolean(RC_SHOWPURCHASEAFTERDOWNLOAD);
                    boolean showBackAD = mFirebaseRemoteConfig.getBoolean(RC_SHOWBACKAD);
                    int showLinkClickedAd = (int) mFirebaseRemoteConfig.getLong(RC_SHOWLINKCLICKEDAD);
                    String showLinkClickedAdSource = mFirebaseRemoteConfig.getString(RC_SHOWLINKCLICKEDAD_SOURCE).trim();
                    boolean showExitDialog = mFirebaseRemoteConfig.getBoolean(RC_SHOW_EXIT_DIALOG);
                    String proxyListURL = mFirebaseRemoteConfig.getString(RC_PROXYLIST_URL).trim();
                    String proxyList = mFirebaseRemoteConfig.getString(RC_PROXYLIST).trim();
                    boolean proxyListAd = mFirebaseRemoteConfig.getBoolean(RC_PROXYLIST_AD);
                    long proxyListAdDelay = mFirebaseRemoteConfig.getLong(RC_PROXYLIST_AD_DELAY);
                    boolean vpnEnable = mFirebaseRemoteConfig.getBoolean(RC_VPN_ENABLE);
                    String vpnCountries = mFirebaseRemoteConfig.getString(RC_VPN_COUNTRIES).trim();
                    String vpnSimpleList = mFirebaseRemoteConfig.getString(RC_VPN_SIMPLELIST).trim();
                    long chatContextLength = mFirebaseRemoteConfig.getLong(RC_CHATCONTEXT_LENGTH);
                    long chatMesBeforeAd = mFirebaseRemoteConfig.getLong(RC_CHATMESBEFOREAD_COUNT);
                    long chatMesPerDay = mFirebaseRemoteConfig.getLong(RC_CHATMESPERDAY_COUNT);
                    String chatK = mFirebaseRemoteConfig.getString(RC_CHATK).trim();
                    String sourcesPush = mFirebaseRemoteConfig.getString(RC_SOURCES_PUSH).trim();

                    // An empty or blank URL falls back to the same address getProxyListURL uses as
                    // its default, so the stored URL is never empty.
                    if (TextUtils.isEmpty(proxyListURL))
                        proxyListURL = "http://downloads.example/list/pr.txt";

                    // One editor collects every put, so the whole set is written in a single
                    // apply.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                    editor.putInt(RC_NATIVEAD_SHOW_CNT, nativeAdShowCnt);
                    editor.putInt(RC_NATIVEAD_SHOW_AFTER_SECONDS, nativeAdShowAfterSeconds);
                    editor.putString(RC_HP_LINK, hpLink);
                    // An empty ad type skips the put, so a previously stored type survives instead
                    // of being replaced with an empty string.
                    if (!TextUtils.isEmpty(adType))
                        editor.putString(RC_ADTYPE, adType);
                    editor.putBoolean(RC_SHOWPURCHASEAFTERDOWNLOAD, showPurchaseAfterDownload);
                    editor.putBoolean(RC_SHOWBACKAD, showBackAD);
                    editor.putInt(RC_SHOWLINKCLICKEDAD, showLinkClickedAd);
                    editor.putString(RC_SHOWLINKCLICKEDAD_SOURCE, showLinkClickedAdSource);
                    editor.putBoolean(RC_SHOW_EXIT_DIALOG, showExitDialog);
                    editor.putString(RC_PROXYLIST_URL, proxyListURL);
                    editor.putString(RC_PROXYLIST, proxyList);
                    editor.putBoolean(RC_PROXYLIST_AD, proxyListAd);
                    editor.putLong(RC_PROXYLIST_AD_DELAY, proxyListAdDelay);
                    editor.putBoolean(RC_VPN_ENABLE, vpnEnable);
                    editor.putString(RC_VPN_COUNTRIES, vpnCountries);
                    editor.putString(RC_VPN_SIMPLELIST, vpnSimpleList);
                    editor.putLong(RC_CHATCONTEXT_LENGTH, chatContextLength);
                    editor.putLong(RC_CHATMESBEFOREAD_COUNT, chatMesBeforeAd);
                    editor.putLong(RC_CHATMESPERDAY_COUNT, chatMesPerDay);
                    editor.putString(RC_SOURCES_PUSH, sourcesPush);

                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so getters called right after already see the new values.
                    editor.apply();

                    // keep chatK on separate prefs
                    SharedPreferences.Editor editorK = context.getSharedPreferences("chk", Context.MODE_PRIVATE).edit();
                    editorK.putString(RC_CHATK, chatK);
                    editorK.apply();

                    // Only reached on success, and always before onInitComplete, so a receiver can
                    // read the raw config before it is told the outcome.
                    if (delegate != null) {
                        delegate.onInitCompleteEx(mFirebaseRemoteConfig);
                    }

                }

                // Runs on both success and failure, exactly once per initConfig call; on failure
                // the stored values and getter defaults stay as they were.
                if (delegate != null) {
                    delegate.onInitComplete(task.isSuccessful());
                }
            }
        });
    }

    /**
     * Each getter below reads the stored copy; its second argument is the value returned before
     * any successful fetch has written the key.
     */
    public static int getNativeAdShowCnt(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(RC_NATIVEAD_SHOW_CNT, 1);
    }

    public static int getNativeAdShowAfterSeconds(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(RC_NATIVEAD_SHOW_AFTER_SECONDS, 5);
    }

    public static String getCurrentHPLink(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(RC_HP_LINK, "");
    }

    /**
     * Only ADTYPE_ADMOB and ADTYPE_FBAD pass through; any other stored string, such as an unknown
     * type sent from the server, is reported as ADTYPE_ADMOB.
     */
    public static String getCurrentADType(Context context){
        String ret = PreferenceManager.getDefaultSharedPreferences(context).getString(RC_ADTYPE, ADSUnit.ADTYPE_ADMOB);
        if (ret.equals(ADSUnit.ADTYPE_ADMOB) || ret.equals(ADSUnit.ADTYPE_FBAD))
            return ret;
        else
            return ADSUnit.ADTYPE_ADMOB;
    }

    public static boolean getShowPurchaseAfterDownload(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RC_SHOWPURCHASEAFTERDOWNLOAD, false);
    }

    public static boolean getShowBackAD(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RC_SHOWBACKAD, false);
    }

    public static int getShowLinkClickedAd(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(RC_SHOWLINKCLICKEDAD, 0);
    }

    public static String getShowLinkClickedAdSource(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(RC_SHOWLINKCLICKEDAD_SOURCE, "");
    }

    public static boolean getShowExitDialog(Context context){
        // Unlike the other flags, this one defaults to true, so the exit dialog shows until a
        // fetch stores false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RC_SHOW_EXIT_DIALOG, true);
    }
    public static String getProxyListURL(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(RC_PROXYLIST_URL, "http://downloads.example/list/pr.txt");
    }
    public static String getProxyList(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(RC_PROXYLIST, "");
    }
    public static boolean getProxyListAD(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RC_PROXYLIST_AD, false);
    }
    public static long getProxyListADDelay(Context context){
        // Returned as stored, with no unit conversion; the default is 30.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(RC_PROXYLIST_AD_DELAY, 30);
    }
    public static boolean getVPNEnable(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RC_VPN_ENABLE, false);
    }
    public static String getVPNCountries(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(RC_VPN_COUNTRIES, "");
    }
    public static String getVPNSimpleList(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(RC_VPN_SIMPLELIST, "");
    }
    public static long getChatContextLength(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(RC_CHATCONTEXT_LENGTH, 4);
    }
    public static long getChatMesBeforeAd(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(RC_CHATMESBEFOREAD_COUNT, 3);
    }

    public static long getChatMesPerDay(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(RC_CHATMESPERDAY_COUNT, 10);
    }
    public static String getSourcesPush(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString( RC_SOURCES_PUSH, "");
    }
    /**
     * Reads from the "chk" file written in initConfig, not the default preferences, so clearing
     * the default preferences leaves this value in place.
     */
    public static String getChatK(Context context){
        return context.getSharedPreferences("chk", Context.MODE_PRIVATE).getString(RC_CHATK, "");
    }
}
