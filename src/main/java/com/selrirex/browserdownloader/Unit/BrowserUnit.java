package com.selrirex.browserdownloader.Unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.selrirex.browserdownloader.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Helpers of the browser: what the omnibox text loads, and which links are special.
 */
public class BrowserUnit {
    public static final String URL_SCHEME_HTTP = "http://";

    /**
     * Search URLs of the engines in setting_entries_search_engine, by the stored index.
     */
    private static final String[] SEARCH_ENGINES = {
            "https://www.google.com/search?q=",
            "https://www.bing.com/search?q=",
            "https://duckduckgo.com/?q=",
    };

    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://|about:|data:|javascript:|mailto:)\\S*$");
    private static final Pattern HOST = Pattern.compile("^[^\\s/]+\\.[^\\s/]+(/.*)?$|^localhost(:\\d+)?(/.*)?$");

    /**
     * A Facebook video page: a facebook.com host and a video path.
     */
    public static boolean isFBVideoURL(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) return false;
        return (host.equals("facebook.com") || host.endsWith(".facebook.com"))
                && (path.contains("/videos/") || path.contains("video.php"));
    }

    /**
     * Omnibox text to the address that loads: an address with a scheme as it is, something that
     * looks like a host with "http://" put in front, anything else as a search of the engine
     * chosen in settings.
     */
    public static String queryWrapper(Context context, String query) {
        query = query.trim();
        if (SCHEME.matcher(query).matches()) {
            return query;
        }
        if (HOST.matcher(query).matches()) {
            return URL_SCHEME_HTTP + query;
        }
        String key = context.getString(R.string.sp_search_engine);
        int engine = 0;
        try {
            engine = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0"));
        } catch (NumberFormatException ignored) {
        }
        if (engine < 0 || engine >= SEARCH_ENGINES.length) {
            engine = 0;
        }
        try {
            return SEARCH_ENGINES[engine] + URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return SEARCH_ENGINES[engine] + query;
        }
    }

    /**
     * Saves the bitmap as a PNG under the name in the app's files; false when it cannot be
     * written.
     */
    public static boolean bitmap2File(Context context, Bitmap bitmap, String filename) {
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
