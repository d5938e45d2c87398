package com.selrirex.browserdownloader.analytic;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

/**
 * The install referrer, read once from the Play Store and kept in the default preferences: the
 * utm values pick the ad unit ids (ADSIDsFetcher) and the background notices (BckgNotifyWorker).
 */
public class InstallReffersLogic {
    public static final String SP_UTM_SOURCE = "sp_utm_source";
    public static final String SP_UTM_MEDIUM = "sp_utm_medium";
    public static final String SP_UTM_CAMPAIGN = "sp_utm_campaign";
    /**
     * Set only once a referrer has been stored. Until then, every call to readReferrer asks the
     * Play Store again.
     */
    private static final String SP_REFERRER_READ = "sp_referrer_read";

    /**
     * The stored utm_source, or "" before the referrer was read.
     */
    public static String getInstallSource(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SP_UTM_SOURCE, "");
    }

    /**
     * Asks the Play Store for the referrer unless it was read before.
     */
    public static void readReferrer(final Context context) {
        // Once the flag is stored this returns at once. A failed or non-OK connection never sets
        // the flag, so a later call tries again.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SP_REFERRER_READ, false)) return;
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) return;
                try {
                    storeReferrer(context, client.getInstallReferrer().getInstallReferrer());
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    // The connection ends whether storing succeeded or threw.
                    client.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Keeps the referrer's utm values ("utm_source=a&utm_medium=b&...") and sends them.
     */
    private static void storeReferrer(Context context, String referrer) {
        // The leading "?" turns the referrer into a query that getQueryParameter can read. A null
        // referrer parses as an empty query, so all three values are stored as "". For
        // "utm_source=a&utm_medium=b", source is "a", medium "b" and campaign "".
        Uri query = Uri.parse("?" + (referrer == null ? "" : referrer));
        String source = query.getQueryParameter("utm_source");
        String medium = query.getQueryParameter("utm_medium");
        String campaign = query.getQueryParameter("utm_campaign");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(SP_UTM_SOURCE, source == null ? "" : source);
        editor.putString(SP_UTM_MEDIUM, medium == null ? "" : medium);
        editor.putString(SP_UTM_CAMPAIGN, campaign == null ? "" : campaign);
        editor.putBoolean(SP_REFERRER_READ, true);
        editor.apply();
        // The events get the raw values: the referrer, the gclid and any utm value may be null
        // here, while the preferences above hold "" instead.
        FirebaseEvents.sendReferrer(context, referrer);
        FirebaseEvents.sendUTM(context, source, medium, campaign, query.getQueryParameter("gclid"));
    }
}
