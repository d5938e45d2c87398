/*
 * After a settings fragment launches a file picker with one of the two request codes,
 * onActivityResult passes the picked URI to the matching BrowserUnit import. It shows a toast with
 * the returned count on success, or with the exception message on failure.
 */
package com.selrirex.browserdownloader.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selrirex.browserdownloader.Fragment.SettingFragment;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.View.BDToast;

/**
 * Shows SettingFragment and imports the text file a setting picked: bookmarks (256) or the
 * whitelist (259).
 */
public class SettingActivity extends BDBaseActivity {
    public static final int REQUEST_IMPORT_BOOKMARKS = 256;
    public static final int REQUEST_IMPORT_WHITELIST = 259;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, is ignored without any toast.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri file = data.getData();
        try {
            int count;
            if (requestCode == REQUEST_IMPORT_BOOKMARKS) {
                count = BrowserUnit.importBookmarks(this, file);
            } else if (requestCode == REQUEST_IMPORT_WHITELIST) {
                count = BrowserUnit.importWhitelist(this, file);
            } else {
                // Results for other request codes are left alone.
                return;
            }
            BDToast.show(this, getString(R.string.toast_import_done, count));
        } catch (Exception e) {
            // Any exception thrown by either import lands here, so a bad file never reaches the
            // caller.
            BDToast.show(this, getString(R.string.toast_import_failed, e.getMessage()));
        }
    }
}
