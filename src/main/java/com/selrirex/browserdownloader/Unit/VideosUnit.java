/*
 * Keeps a video count in the default SharedPreferences and sends it, along with per-URL download
 * progress, as in-process broadcasts through LocalBroadcastManager. Receivers read the values from
 * the intent extras under the public key constants.
 */
package com.selrirex.browserdownloader.Unit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class VideosUnit {
    public final static String VU_VIDEOSCOUNT_KEY = "vu_videoscount";
    public final static String VU_DOWNLOADPROGRESS_KEY = "vu_downloadprogress";
    public final static String VU_DOWNLOADPROGRESS_URL = VU_DOWNLOADPROGRESS_KEY + "_url";
    public final static String VU_DOWNLOADPROGRESS_P = VU_DOWNLOADPROGRESS_KEY + "_p";

    /**
     * Adds inc to the stored count, commits it synchronously, and returns the new total; for
     * example, a stored 3 with inc 2 becomes 5, and a negative inc lowers it.
     */
    public static int incVUC(Context context, int inc){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int count = prefs.getInt(VU_VIDEOSCOUNT_KEY, 0) + inc;

        prefs.edit().putInt(VU_VIDEOSCOUNT_KEY, count).commit();

        return count;
    }
    /**
     * The count goes into the VU_VIDEOSCOUNT_KEY extra, and only receivers registered in this
     * process for action get it.
     */
    public static void sendVUCMessage(Context context, String action, int count) {
        Intent intent = new Intent(action);
        intent.putExtra(VU_VIDEOSCOUNT_KEY, count);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static int readVUC(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(VU_VIDEOSCOUNT_KEY, 0);
    }
    public static void setVUC(Context context, int val){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(VU_VIDEOSCOUNT_KEY, val).commit();
    }

    /**
     * Progress is sent under VU_DOWNLOADPROGRESS_P and the video URL under
     * VU_DOWNLOADPROGRESS_URL, so receivers can match an update to its download.
     */
    public static void sendVUCProgressMessage(Context context, String action, String videoURL, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra(VU_DOWNLOADPROGRESS_URL, videoURL);
        intent.putExtra(VU_DOWNLOADPROGRESS_P, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
