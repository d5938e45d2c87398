/*
 * Classifies links and MIME types as video, picks a file type for a link, and screens hosts and
 * redirect-style URLs. It also resolves HTTP redirects and reads remote file sizes on AsyncTask
 * workers, which hand results to listener callbacks on the UI thread. The remaining helpers choose
 * a writable folder or create a MediaStore Downloads entry, format sizes and names, and search
 * lists of video items. The pieces can be chained: HTTPRRFResult carries the fileURL and
 * contentType that the three-argument getVideoFileType accepts. VideoURLItem derives its output
 * name from the URL, and the listContains helpers search lists of it by that name or by URL.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoDownloaderUtils
{
    // video file types
    public static final String VIDEO_FILE_TYPE_MP4 = "mp4";
    public static final String VIDEO_FILE_TYPE_M3U8 = "m3u8";
    public static final String VIDEO_FILE_TYPE_M4S = "m4s";
    public static final String VIDEO_FILE_TYPE_MPD = "mpd";
    public static final String VIDEO_FILE_TYPE_YT = "yt";

    private static final String VIDEO_M4S_DATA_CONTAINS = "/master.json";

    /**
     * The order matters because getVideoFileType returns the first entry the filename ends with.
     * The match has no dot, so "clip.mp4" gives "mp4". Both file-type loops skip "m4s", so it is
     * reported only through the master.json marker.
     */
    public static final String[] validVideoFileExtensions = {"mp4", "m4v", "3gp", "mp3", "m3u8", "m4s", "webm", "mpd", "mkv"};
    /**
     * Matches the bare extension exactly and with case, so "mp4" passes while "MP4" and ".mp4" do
     * not.
     */
    public static boolean isValidVideoURL(String ext) {return Arrays.asList(validVideoFileExtensions).contains(ext);}

    /**
     * A null contentType throws. Any "video/" type passes, as do the HLS and DASH playlist types.
     * Anything containing "mp2t" is rejected, "video/mp2t" included.
     */
    public static boolean isValidVideoLink(String contentType)
    {
        contentType = contentType.toLowerCase();

        return (contentType.contains("video/") || contentType.equals("application/x-mpegurl") || contentType.equals("application/vnd.apple.mpegurl") || contentType.equals("application/dash+xml"))
                && !contentType.contains("mp2t");
    }

    /**
     * The banner check runs first, so a banner link returns "" even when its type is video/mp4. A
     * type starting with "video/mp4", such as "video/mp4; codecs=avc1", returns "mp4" without
     * looking at the URL. Other types fall through to the URL-only overload, which also rejects
     * fbcdn links.
     */
    public static String getVideoFileType(final String fileLink, final String contentType, boolean mode)
    {
        String lowerCaseLink = fileLink.toLowerCase();

        if (lowerCaseLink.contains("banner") || lowerCaseLink.contains("baner")) return "";

        if (contentType.toLowerCase().startsWith("video/mp4")) return VIDEO_FILE_TYPE_MP4;

        return getVideoFileType(fileLink);
    }

    public static String getVideoFileType(final String url)
    {
        String lowerCaseUrl = url.toLowerCase();
        // An empty result means the URL is not treated as a video.
        if (lowerCaseUrl.contains("banner") || lowerCaseUrl.contains("baner") || lowerCaseUrl.contains("fbcdn.")) return "";

        // With no disposition and no MIME type, guessFileName uses the last path segment. When it
        // finds no usable name it gives "downloadfile.bin", which the check below relies on.
        final String filename = URLUtil.guessFileName(url, null, null).toLowerCase();

        for (final String t : validVideoFileExtensions)
        {
            if (t.equals(VIDEO_FILE_TYPE_M4S)) continue;
            if (filename.endsWith(t)) return t;
        }

        if (filename.equals("downloadfile.bin")
                || filename.endsWith(".php")
        )
        {
            for (final String t : validVideoFileExtensions)
            {
                if (t.equals(VIDEO_FILE_TYPE_M4S)) continue;
                if (url.contains(t)) return t;
            }
        }

        // This is the only way to get "m4s", and the match is case-sensitive.
        if (url.contains(VIDEO_M4S_DATA_CONTAINS))
        {
            return VIDEO_FILE_TYPE_M4S;
        }

        return "";
    }

    /**
     * Null counts as disabled. Matching is by substring on the lowercased text, so "m.youtube.com"
     * or a full URL containing "piwik.php" also match.
     */
    public static boolean isDisabledURLParts(final String host)
    {
        if (host == null) return true;
        final String h = host.toLowerCase();

        return (h.contains("youtube.googleapis.com")
                || h.contains("googlevideo.com")
                || h.contains("drive.google.com")
                || h.contains("youtube.com")
                || h.contains("youtu.be")
                || h.contains("piwik.php")
        );
    }

    /**
     * Null returns false. Otherwise this is a substring test on the lowercased URL.
     */
    public static boolean isRedirectedLink(final String url)
    {
        if (url == null) return false;
        final String u = url.toLowerCase();

        return (u.contains("grab.php?")
                || u.contains("api.cdn3x.com")
        );
    }

    /**
     * Both fields start empty. contentType can end up null when a response carries no Content-Type
     * header.
     */
    public static class HTTPRRFResult
    {
        public String fileURL;
        public String contentType;

        public HTTPRRFResult()
        {
            fileURL = "";
            contentType = "";
        }
    }

    /**
     * doInBackground runs on a worker thread and takes the start URL from params[0]. onPostExecute
     * delivers the result on the UI thread.
     */
    public static class HTTPRedirectURLFetcher extends AsyncTask<String, Integer, HTTPRRFResult>
    {
        /**
         * The loop stops after five manual hops. It then reports the fifth request's getURL(), not
         * the Location it last received.
         */
        private final int MAX_REDIRECTS = 5;

        private HTTPRedirectURLFetcherListener delegate;

        public HTTPRedirectURLFetcher(HTTPRedirectURLFetcherListener delegate)
        {
            this.delegate = delegate;
        }

        @Override
        protected HTTPRRFResult doInBackground(String... params)
        {
            final HTTPRRFResult result = new HTTPRRFResult();

            int redirectCount = 0;
            String redirectUrl = params[0];
            String contentType = "";

            HttpURLConnection connection = null;

            while (redirectCount < MAX_REDIRECTS)
            {
                try
                {
                    URL url = new URL(redirectUrl);
                    // The previous hop's connection is released before the next one opens.
                    if (connection != null) connection.disconnect();
                    // HttpURLConnection follows most redirects on its own by default. The manual
                    // loop therefore only sees a 3xx when that built-in following stops, such as
                    // across http and https.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // Only 301, 302 and 307 are followed. Any other code, 308 included, ends the
                    // loop and is treated as final.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            responseCode == 307)
                    {
                        String location = connection.getHeaderField("Location");
                        URL baseUrl = new URL(redirectUrl);
                        // Resolving against the current URL turns a relative Location such as
                        // "/v/1" into an absolute URL. A missing Location makes the URL
                        // constructor throw, which the catch handles.
                        URL redirectedUrl = new URL(baseUrl, location);

                        redirectUrl = redirectedUrl.toExternalForm();
                        // This is the redirect response's own type. It is kept only as a fallback
                        // for when the final response has none.
                        contentType = connection.getContentType();

                        redirectCount++;
                    }
                    else
                    {
                        break;
                    }
                }
                catch (Exception e)
                {
                    // Any failure returns the best URL and type known so far rather than an error.
                    // For example, if the second hop fails, the result is the first Location.
                    result.fileURL = redirectUrl;
                    result.contentType = contentType;
                    if (connection != null) connection.disconnect();
                    return result;
                }
            }
            // take the final URL and content type from the last connection
            String lastUrl = redirectUrl;
            String lastContentType = contentType;
            // getURL() reflects redirects the connection followed itself, so it can differ from
            // redirectUrl.
            if (connection != null)
            {
                if (connection.getURL() != null) lastUrl = connection.getURL().toExternalForm();
            }
            if (connection != null)
            {
                if (connection.getContentType() != null) lastContentType = connection.getContentType();
            }
            // Non-null values from the final connection replace the loop's values.
            if (lastUrl != null) { if (!redirectUrl.equals(lastUrl)) redirectUrl = lastUrl; } // new redirectURL
            if (lastContentType != null) { if (!lastContentType.equals(contentType)) contentType = lastContentType; } // new contentType

            if (connection != null) connection.disconnect();

            result.fileURL = redirectUrl;
            result.contentType = contentType;
            return result;
        }


        @Override
        protected void onPostExecute(HTTPRRFResult result)
        {
            // The delegate may be null, and it then gets no callback.
            if (delegate != null) delegate.OnComplete(result);
        }

        public interface HTTPRedirectURLFetcherListener
        {
            void OnComplete(HTTPRRFResult httprrfResult);
        }
    }

    /**
     * Uses 1024-based steps: 512 gives "0.50 Kb", 1,572,864 gives "1.50 Mb", and 1 TiB or more
     * gives "". Negative sizes land in the Kb branch. DecimalFormat follows the default locale, so
     * the separator may be a comma. The float holds about seven significant digits.
     */
    public static String getStringSizeLengthFile(final long size)
    {
        DecimalFormat df = new DecimalFormat("0.00");
        float sizeKb = 1024.0F;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeKb * sizeKb * sizeKb;
        float sizeTb = sizeKb * sizeKb * sizeKb * sizeKb;
        float fileSize = size;
        if (fileSize < sizeMb) return df.format(fileSize / sizeKb) + " Kb";
        else if (fileSize < sizeGb) return df.format(fileSize / sizeMb) + " Mb";
        else if (fileSize < sizeTb) return df.format(fileSize / sizeGb) + " Gb";

        return "";
    }

    /**
     * MediaStore.Downloads exists only from API 29. ContentResolver.insert returns the new entry's
     * Uri, or null if the insert fails. relativePath places the file under a shared folder, e.g.
     * "Download/Videos".
     */
    public static Uri getWritableUri(Context context, final String fileName, final String mimeType, final String relativePath)
    {
        ContentValues vals = new ContentValues();
        vals.put(MediaStore.Downloads.TITLE, fileName);
        vals.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
        vals.put(MediaStore.Downloads.MIME_TYPE, mimeType);

        vals.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);

        return context.getContentResolver().insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, vals);
    }

    /**
     * With external storage mounted, it tries the public Movies folder, then Downloads, then the
     * external root, and falls back to internal files. Above API 28 it then prefers the
     * app-specific external Movies or Downloads folder. A folder picked earlier survives only if
     * getExternalFilesDir returns null for both.
     */
    public static String getWritableFolder(Context context)
    {
        File rootDir = context.getFilesDir();

        if (externalStorageAvailable())
        {
            try
            {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                // first check
                if (dir.exists() && dir.canWrite()) rootDir =  dir;
                else // or second check
                {
                    dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (dir.exists() && dir.canWrite()) rootDir =  dir;
                    else // or third check
                    {
                        dir = Environment.getExternalStorageDirectory();
                        if (dir.exists() && dir.canWrite()) rootDir =  dir;
                    }
                }
            }
            catch (Exception e)
            {
                // This pick is not checked here; the guard below re-checks it.
                rootDir = Environment.getExternalStorageDirectory();
            }

            // Any unusable choice from the steps above falls back to internal storage.
            if (!rootDir.exists() || !rootDir.canWrite()) rootDir = context.getFilesDir();
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P)
        {
            // app-specific external folders
            File anotherDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            // getExternalFilesDir returns null when external storage is unavailable.
            if (anotherDir == null || !anotherDir.exists() || !anotherDir.canWrite())
                anotherDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (anotherDir != null) rootDir = anotherDir;
        }

        return rootDir.getPath();
    }

    private static boolean externalStorageAvailable() {
        // only a writable mount counts as available
        String extStorageState = Environment.getExternalStorageState();
        return extStorageState.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * A linear scan with exact equality. Distinct URLs can share a name, e.g. two ending in
     * "/video.mp4", and this returns true for the second. A null list throws.
     */
    public static boolean listContainsOutFileName(final ArrayList<VideoURLItem> list, final String videoOutFileName)
    {
        boolean flag = false;

        for (VideoURLItem item : list)
        {
            if (item.getVideoOutFileName().equals(videoOutFileName))
            {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * The URL must match exactly, with case.
     */
    public static boolean listContainsURL(final ArrayList<VideoURLItem> list, final String videoURL)
    {
        boolean flag = false;

        for (VideoURLItem item : list)
        {
            if (item.getVideoURL().equals(videoURL))
            {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Substring match: an empty urlPart matches any item of a non-empty list.
     */
    public static boolean listContainsPartURL(final ArrayList<VideoURLItem> list, final String urlPart)
    {
        boolean flag = false;

        for (VideoURLItem item : list)
        {
            if (item.getVideoURL().contains(urlPart))
            {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * A lighter form of VideoURLItem with no title, size, thumbnail or progress. It derives its
     * output name the same way.
     */
    public static class VideoURLSimpleItem
    {
        private String videoURL;
        private String videoOutFileName;
        private String videoFileType;

        public VideoURLSimpleItem(String videoURL, String videoFileType)
        {
            super();
            this.videoFileType = videoFileType;

            this.videoURL = videoURL;
            videoOutFileName = URLUtil.guessFileName(videoURL, null, null);
            // replace changes every occurrence, not only the suffix. So "downloadfile.bin" becomes
            // "downloadfile.mp4" and "a.bin.x" becomes "a.mp4.x".
            videoOutFileName = videoOutFileName.replace(".bin", ".mp4");
            videoOutFileName = videoOutFileName.replace(".php", ".mp4");

            int idx = videoOutFileName.indexOf("#");
            // idx > 0 leaves a name starting with "#" whole. Otherwise the fragment after the
            // first "#" is dropped.
            if (idx > 0) videoOutFileName = videoOutFileName.substring(0, idx);
        }

        public String getVideoFileType()
        {
            return this.videoFileType;
        }

        public String getVideoOutFileName()
        {
            return this.videoOutFileName;
        }

        public String getVideoURL()
        {
            return this.videoURL;
        }
    }

    public static class VideoURLItem
    {
        private final String videoURL;
        private final String videoTitle;
        private final long videoSize;
        private String videoOutFileName;
        private Bitmap thumb;

        /**
         * -1 means no progress has been set. The setter accepts any int.
         */
        private int downloadProgress = -1;

        private final String videoFileType;
        public final static int MAX_FILENAME_LEN = 20;

        /**
         * Keeps only ASCII letters, digits and underscore and cuts to 20 characters, so results
         * are at most 24 with ".mp4". "My Clip! 2" gives "MyClip2.mp4". An all-non-ASCII title
         * gives "untitled.mp4". A null title throws.
         */
        public String getVideoOutFileNameFromTitle()
        {
            String filename = videoTitle.replaceAll("[^a-zA-Z0-9_]", "");

            if (filename.length() > MAX_FILENAME_LEN) filename = filename.substring(0, MAX_FILENAME_LEN);
            if (filename.equals("")) filename = "untitled";

            filename += ".mp4";

            return filename;
        }

        /**
         * Cuts the middle of long names. For 30 characters, halfCut is 4 and middle is 15, giving the
         * first 11 characters, "...", then the last 11: 25 characters. Results run 3 or 4 past
         * MAX_LEN.
         */
        public static String formatOutFileName(final String videoOutFileName)
        {
            final int MAX_LEN = 22;

            String middleVideoOutFileName = videoOutFileName;
            int len = middleVideoOutFileName.length();
            if (len > MAX_LEN)
            {
                int halfCut = (len - MAX_LEN) / 2; // half of the characters cut from the middle
                int middle = middleVideoOutFileName.length() / 2;
                middleVideoOutFileName = videoOutFileName.substring(0, middle - halfCut) + "..." + videoOutFileName.substring(middle + halfCut);
            }

            return middleVideoOutFileName;
        }

        public VideoURLItem(String videoURL, String videoTitle, long videoSize, String videoFileType, Bitmap thumb)
        {
            super();
            this.videoFileType = videoFileType;

            this.videoURL = videoURL;
            this.videoTitle = videoTitle;
            this.videoSize = videoSize;
            this.thumb = thumb;


            // Same derivation as VideoURLSimpleItem: "get.php#t=5" becomes "get.mp4".
            videoOutFileName = URLUtil.guessFileName(videoURL, null, null);
            videoOutFileName = videoOutFileName.replace(".bin", ".mp4");
            videoOutFileName = videoOutFileName.replace(".php", ".mp4");

            int idx = videoOutFileName.indexOf("#");
            if (idx > 0) videoOutFileName = videoOutFileName.substring(0, idx);
        }

        public int getDownloadProgress()
        {
            return downloadProgress;
        }

        public Bitmap getThumb()
        {
            return thumb;
        }

        public String getVideoFileType()
        {
            return this.videoFileType;
        }

        public String getVideoOutFileName()
        {
            return this.videoOutFileName;
        }

        public long getVideoSize()
        {
            return this.videoSize;
        }

        public String getVideoTitle()
        {
            return this.videoTitle;
        }

        public String getVideoURL()
        {
            return this.videoURL;
        }

        public void setDownloadProgress(int downloadProgress)
        {
            this.downloadProgress = downloadProgress;
        }

        public void setThumb(Bitmap thumb)
        {
            this.thumb = thumb;
        }
    }

    /**
     * Runs getHTTPFileSize on a worker thread and hands the size to the delegate on the UI thread.
     * The size is 0 on failure and -1 when the length is unknown.
     */
    public static class HTTPFileSizeFetcher extends AsyncTask<String, Integer, Long>
    {
        private HTTPFileSizeFetcherListener delegate;
        private String requestReferer;
        private String cookies;

        public HTTPFileSizeFetcher(HTTPFileSizeFetcherListener delegate, String requestReferer, String cookies)
        {
            this.delegate = delegate;
            this.requestReferer = requestReferer;
            this.cookies = cookies;
        }

        @Override
        protected Long doInBackground(String... params)
        {
            return getHTTPFileSize(params[0], requestReferer, cookies);
        }


        protected void onProgressUpdate(Integer progress)
        {
        }

        @Override
        protected void onPostExecute(Long result)
        {
            if (delegate != null) delegate.OnComplete(result);
        }
    }

    public interface HTTPFileSizeFetcherListener
    {
        void OnComplete(long size);
    }

    /**
     * The default method is GET, so the request is sent in full and only the headers are read.
     * getContentLength returns -1 when the header is absent or the value exceeds
     * Integer.MAX_VALUE. A failure prints the stack trace and returns 0, the same value as an
     * empty body.
     */
    public static long getHTTPFileSize(String url, String requestReferer, String cookies)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);

            // Referer and Cookie are sent only when non-empty.
            if (!TextUtils.isEmpty(requestReferer)) connection.setRequestProperty("Referer", requestReferer);
            if (!TextUtils.isEmpty(cookies)) connection.setRequestProperty("Cookie", cookies);

            connection.connect();

            return connection.getContentLength();
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (connection != null)
            {
                try
                {
                    // getInputStream throws for error responses; that exception is ignored so that
                    // disconnect still runs.
                    connection.getInputStream().close();
                }
                catch (Exception e)
                {
                }
                connection.disconnect();
            }
        }

        return 0;
    }
}
