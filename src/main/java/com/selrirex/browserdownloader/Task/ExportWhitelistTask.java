package com.selrirex.browserdownloader.Task;

import android.content.Context;

import com.selrirex.browserdownloader.Unit.BrowserUnit;

import java.io.File;
import java.io.IOException;

/**
 * Writes the whitelisted domains to a text file in the public Downloads folder and tells the user
 * where.
 */
public class ExportWhitelistTask extends ExportBookmarksTask {

    public ExportWhitelistTask(Context context) {
        super(context);
    }

    /**
     * Only the written file differs; the toast texts are the same as for bookmarks.
     */
    @Override
    protected File export() throws IOException {
        return BrowserUnit.exportWhitelist(context);
    }
}
