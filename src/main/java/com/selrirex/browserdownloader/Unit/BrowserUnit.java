package com.selrirex.browserdownloader.Unit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;

import com.selrirex.browserdownloader.Browser.AdBlock;
import com.selrirex.browserdownloader.Browser.AlbumController;
import com.selrirex.browserdownloader.Browser.BrowserContainer;
import com.selrirex.browserdownloader.Database.RecordAction;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.View.BDWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers of the browser: what the omnibox text loads, and which links are special.
 */
public class BrowserUnit {
    public static final String URL_SCHEME_HTTP = "http://";
    public static final String BOOKMARKS_FILE = "browser_bookmarks.txt";
    public static final String WHITELIST_FILE = "browser_whitelist.txt";

    /**
     * Search URLs of the engines in setting_entries_search_engine, by the stored index.
     */
    private static final String[] SEARCH_ENGINES = {
            "https://www.google.com/search?q=",
            "https://www.bing.com/search?q=",
            "https://duckduckgo.com/?q=",
    };

    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://|about:|data:|javascript:|mailto:)\\S*$");
    /**
     * A dot with no space before the first slash, or localhost with an optional port:
     * "example.com/a" loads, "1.5 kg" is searched.
     */
    private static final Pattern HOST = Pattern.compile("^[^\\s/]+\\.[^\\s/]+(/.*)?$|^localhost(:\\d+)?(/.*)?$");

    /**
     * A Facebook video page: a facebook.com host and a video path.
     */
    public static boolean isFBVideoURL(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) return false;
        // Matching ".facebook.com" rather than "facebook.com" keeps hosts such as
        // "notfacebook.com" out.
        return (host.equals("facebook.com") || host.endsWith(".facebook.com"))
                && (path.contains("/videos/") || path.contains("video.php"));
    }

    /**
     * Omnibox text to the address that loads: an address with a scheme as it is, something that
     * looks like a host with "http://" put in front, anything else as a search of the engine
     * chosen in settings.
     */
    public static String queryWrapper(Context context, String query) {
        // Trimmed first so the anchored patterns see no surrounding spaces.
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
            // The index is stored as a string; a value that is not a number keeps engine 0, as
            // does one out of range below.
            engine = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0"));
        } catch (NumberFormatException ignored) {
        }
        if (engine < 0 || engine >= SEARCH_ENGINES.length) {
            engine = 0;
        }
        try {
            // Spaces become "+", e.g. "cat videos" gives "...?q=cat+videos".
            return SEARCH_ENGINES[engine] + URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this path does not run in practice.
            return SEARCH_ENGINES[engine] + query;
        }
    }

    /**
     * Saves the bitmap as a PNG under the name in the app's files; false when it cannot be
     * written.
     */
    public static boolean bitmap2File(Context context, Bitmap bitmap, String filename) {
        // MODE_PRIVATE overwrites an existing file of the same name; PNG is lossless, so 100 has
        // no effect.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The context in the language chosen in settings (sp_lang: "en-US" or "ru-RU").
     */
    public static Context languageContext(Context base) {
        String lang = PreferenceManager.getDefaultSharedPreferences(base).getString(base.getString(R.string.sp_lang), "en-US");
        // A resource-style "en-rUS" becomes "en-US" and splits into language "en" and country
        // "US"; a plain "en" gives a language-only locale.
        String[] parts = lang.replace("-r", "-").split("-");
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
        // Returns a new context; base's configuration is left as it was.
        return base.createConfigurationContext(config);
    }

    /**
     * The bookmarks as "title<TAB>address" lines in the public Downloads folder.
     */
    public static File exportBookmarks(Context context) throws IOException {
        RecordAction action = new RecordAction(context);
        action.open(false);
        List<String> lines = new ArrayList<>();
        for (String[] bookmark : action.listBookmarks()) {
            // importBookmarks splits on this tab, so the two formats must change together.
            lines.add(bookmark[0] + "\t" + bookmark[1]);
        }
        action.close();
        return writeLines(BOOKMARKS_FILE, lines);
    }

    /**
     * The whitelisted domains, one a line, in the public Downloads folder.
     */
    public static File exportWhitelist(Context context) throws IOException {
        RecordAction action = new RecordAction(context);
        action.open(false);
        List<String> lines = action.listDomains();
        action.close();
        return writeLines(WHITELIST_FILE, lines);
    }

    private static File writeLines(String name, List<String> lines) throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the folder only when missing; a failure is an IOException, which the export
        // tasks report as failed.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
        File file = new File(folder, name);
        // FileOutputStream truncates an existing file, so each export replaces the last one.
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (String line : lines) {
                // "\n" endings in UTF-8, the charset readLines reads back with.
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static List<String> readLines(Context context, Uri uri) throws IOException {
        List<String> lines = new ArrayList<>();
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null for some providers; that becomes an IOException here.
        if (in == null) throw new IOException("cannot open " + uri);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and blank lines skipped, so the import counts exclude blank
                // lines.
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
        }
        return lines;
    }

    /**
     * Adds the bookmarks of an exported file; a line with only an address takes it as its title.
     * Returns how many lines were read.
     */
    public static int importBookmarks(Context context, Uri uri) throws IOException {
        List<String> lines = readLines(context, uri);
        RecordAction action = new RecordAction(context);
        action.open(true);
        for (String line : lines) {
            String[] parts = line.split("\t");
            // "title<TAB>address" gives both; a line with no tab uses the same text for title and
            // address; with more tabs, the last field is the address.
            action.addBookmark(parts[0].trim(), parts[parts.length - 1].trim());
        }
        action.close();
        // Counts lines read, not bookmarks added: a line whose address is already listed still
        // counts.
        return lines.size();
    }

    /**
     * Whitelists the domains of an exported file. Returns how many lines were read.
     */
    public static int importWhitelist(Context context, Uri uri) throws IOException {
        List<String> lines = readLines(context, uri);
        AdBlock adBlock = new AdBlock(context);
        for (String domain : lines) {
            adBlock.addDomain(domain);
        }
        // Counts lines read, not what addDomain actually adds.
        return lines.size();
    }

    public static void clearBookmarks(Context context) {
        RecordAction action = new RecordAction(context);
        action.open(true);
        action.clearBookmarks();
        action.close();
    }

    public static void clearCache(Context context) {
        // Empties the cache folder but keeps the folder itself.
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Children go first because File.delete fails on a directory that is not empty; failed
            // deletes are ignored.
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }

    public static void clearCookie(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // flush writes the removal to storage rather than leaving it in memory.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    public static void clearFormData(Context context) {
        WebViewDatabase.getInstance(context).clearFormData();
    }

    /**
     * The open tabs' back and forward history, on the main thread, where WebViews live.
     */
    public static void clearHistory(Context context) {
        Runnable clear = () -> {
            for (AlbumController controller : BrowserContainer.list()) {
                if (controller instanceof BDWebView) ((BDWebView) controller).clearHistory();
            }
        };
        // On another thread the clearing is only posted, so this returns before the history is
        // gone.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clear.run();
        } else {
            new Handler(Looper.getMainLooper()).post(clear);
        }
    }

    public static void clearPasswords(Context context) {
        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
    }
}
