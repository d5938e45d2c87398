/*
 * Clears browser data chosen in the default shared preferences: clearData reads six switches and
 * calls the matching BrowserUnit clear method for each one that is set. The service runs that
 * clear either from onHandleWork after enqueueWork or straight from onStartCommand, then stops
 * itself. Its onDestroy ends the whole process.
 */
package com.selrirex.browserdownloader.Service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.BrowserUnit;

public class ClearService extends JobIntentService {
    /**
     * Job id passed with every enqueueWork for this class; JobIntentService expects one fixed id
     * per service class.
     */
    public static final int JOB_ID = 1;

    @Override
    public void onDestroy() {
        // Ends the app process with status 0, so anything still running in it stops once this
        // service is destroyed.
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs the clear on the main thread, since onStartCommand is called there, before the
        // service stops itself.
        clear();
        stopSelf();
        return START_STICKY;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        clear();
        stopSelf();
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ClearService.class, JOB_ID, work);
    }

    private void clear() {
        clearData(this);
    }

    public static void clearData(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Cache and history default to on and the other four to off, so with no saved choices only
        // cache and history are cleared.
        boolean bookmarks = sp.getBoolean(
                context.getString(R.string.sp_clear_bookmarks), false);
        boolean cache = sp.getBoolean(
                context.getString(R.string.sp_clear_cache), true);
        boolean cookies = sp.getBoolean(
                context.getString(R.string.sp_clear_cookie), false);
        boolean formData = sp.getBoolean(
                context.getString(R.string.sp_clear_form_data), false);
        boolean history = sp.getBoolean(
                context.getString(R.string.sp_clear_history), true);
        boolean passwords = sp.getBoolean(
                context.getString(R.string.sp_clear_passwords), false);

        if (bookmarks) {
            BrowserUnit.clearBookmarks(context);
        }
        if (cache) {
            BrowserUnit.clearCache(context);
        }
        if (cookies) {
            BrowserUnit.clearCookie(context);
        }
        if (formData) {
            BrowserUnit.clearFormData(context);
        }
        if (history) {
            BrowserUnit.clearHistory(context);
        }
        if (passwords) {
            BrowserUnit.clearPasswords(context);
        }
    }
}
