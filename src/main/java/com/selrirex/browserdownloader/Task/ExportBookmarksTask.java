/*
 * Runs a bookmark export off the main thread, then shows a toast with the file path or a failure
 * message. Subclasses replace only export, which is how ExportWhitelistTask reuses the threading
 * and the toast.
 */
package com.selrirex.browserdownloader.Task;

import android.content.Context;
import android.os.AsyncTask;

import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.View.BDToast;

import java.io.File;
import java.io.IOException;

/**
 * Writes the bookmarks to a text file in the public Downloads folder and tells the user where.
 */
public class ExportBookmarksTask extends AsyncTask<Void, Void, String> {
    protected final Context context;

    public ExportBookmarksTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return export().getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hook for subclasses; it runs on the background thread, so it must not touch views.
     */
    protected File export() throws IOException {
        return BrowserUnit.exportBookmarks(context);
    }

    @Override
    protected void onPostExecute(String path) {
        BDToast.show(context, path == null ? context.getString(R.string.toast_export_failed)
                : context.getString(R.string.toast_export_done, path));
    }
}
