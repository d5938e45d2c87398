/*
 * Turns a playlist URL into a list of downloadable stream items and hands it to a listener on the
 * UI thread. getM3U8Parts first parses the response as HLS: a master playlist gives one absolute
 * URL per variant, and a media playlist gives the URL itself. If parsing throws, it downloads the
 * text again and keeps each usable link line, resolving its redirects through getRedirectedURL.
 * The result is never null, though it may be empty.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.os.AsyncTask;
import android.util.Log;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class VideoM3U8MasterPLParser extends AsyncTask<String, Integer, ArrayList<VideoDownloaderUtils.VideoURLSimpleItem>> {
    private VideoM3U8MasterPLResponse delegate;

    public VideoM3U8MasterPLParser(VideoM3U8MasterPLResponse _delegate) {
        delegate = _delegate;
    }

    /**
     * Returns the URL a request actually ends up at after redirects.
     */
    private static String getRedirectedURL(String fileUrl) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fileUrl).openConnection();

            connection.setRequestProperty ( "Referer", fileUrl );
            connection.connect();

            InputStream is = connection.getInputStream();
            // This is read after the request has completed, so it reflects any redirects that were
            // followed.
            fileUrl = connection.getURL().toString();
            is.close();
        } catch (Exception ignored) {
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // On any failure, the input URL is returned unchanged.
        return fileUrl;
    }

    /**
     * Never returns null. A non-200 response gives an empty list, and an unexpected error returns
     * whatever items were collected before it.
     */
    public static ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> getM3U8Parts(String playlistUrl) {
        ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> parts = new ArrayList<>();

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        String hostName;
        String playlistUrlDirectory;

        try {
            URL dynamicUrl = new URL(playlistUrl);

            urlConnection = (HttpURLConnection) dynamicUrl.openConnection();

            urlConnection.setRequestProperty ( "Referer", playlistUrl );
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return parts;

            inputStream = urlConnection.getInputStream();

            try {
                String urlStart = dynamicUrl.getProtocol() + ":";
                String webSite = dynamicUrl.getAuthority();
                String playlistDynamicPath = dynamicUrl.getPath();
                // Example: the path /live/hls/index.m3u8 is cut to /live/hls/ and then loses its
                // trailing slash to give /live/hls; the path /index.m3u8 gives an empty string.
                String playlistDirectory = playlistDynamicPath
                        .substring(0, playlistDynamicPath.lastIndexOf('/') + 1)
                        .replaceAll("/$", "");
                hostName = urlStart + "//" + webSite;
                playlistUrlDirectory = playlistDirectory;

                Playlist playlist = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT).parse();
                MediaPlaylist mediaPlaylist = playlist.getMediaPlaylist();
                // A master playlist yields one item per variant, a plain media playlist yields the
                // playlist URL itself, and any other result yields an empty list.
                if ((mediaPlaylist == null) && (playlist.hasMasterPlaylist())){
                    for (PlaylistData variant : playlist.getMasterPlaylist().getPlaylists()) {
                        String url = variant.getUri();
                        // Variants using rtmp are dropped.
                        if (url.startsWith("rtmp"))
                            continue;
                        // A relative path is resolved against the playlist directory, and a path
                        // with a leading slash against the host root. So "sub/low.m3u8" becomes
                        // hostName + "/live/hls/sub/low.m3u8", and "/sub/low.m3u8" becomes
                        // hostName + "/sub/low.m3u8". Scheme-relative "//" URIs are kept as they
                        // are.
                        if ((url.startsWith("http") == false) &&
                                (url.startsWith("https") == false) && (url.startsWith("//") == false)) {
                            boolean onlyFileName = !url.startsWith("/");
                            if (!url.startsWith("/"))
                                url = "/" + url;
                            if (onlyFileName)
                                url = hostName + playlistUrlDirectory + url;
                            else
                                url = hostName + url;
                        }
                        parts.add(new VideoDownloaderUtils.VideoURLSimpleItem(url, "m3u8"));
                    }
                } else  {
                    if (mediaPlaylist != null) {
                        parts.add(new VideoDownloaderUtils.VideoURLSimpleItem(playlistUrl, "m3u8"));
                    }
                }
                // Returning here still runs the finally block, which closes the stream and the
                // connection.
                return parts;
            } catch (Exception e) {
                Log.i("VideoM3U8MasterPLParser", String.valueOf(e));
            }

            // The playlist could not be parsed: fetch it again and collect its links line by line
            String urlStart = dynamicUrl.getProtocol() + ":";
            String webSite = urlStart + "//" + dynamicUrl.getAuthority();

            urlConnection.disconnect();
            urlConnection = (HttpURLConnection) dynamicUrl.openConnection();

            urlConnection.setRequestProperty("Referer", playlistUrl);
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                while ((line = reader.readLine()) != null) {
                    // Lines starting with # (tags and comments) and lines shorter than 10
                    // characters are skipped.
                    if ((!line.startsWith("#")) && (line.length() >= 10)) {
                        if (line.startsWith("//")) {
                            line = urlStart + line;
                        }
                        if (line.startsWith("/")) {
                            line = webSite + line;
                        }

                        // Makes one network request per kept line. A bare relative line such as
                        // seg1.ts is not a valid URL, so it comes back unchanged and the http
                        // check below drops it.
                        String videoFileUrl = getRedirectedURL(line);
                        String ext = VideoDownloaderUtils.getVideoFileType(videoFileUrl);
                        // If the type helper returns an empty string, a URL containing m3u8 is
                        // still labelled m3u8.
                        if (ext.equals("") && videoFileUrl.contains("m3u8"))
                            ext = "m3u8";
                        if ((videoFileUrl.startsWith("http://")) || (videoFileUrl.startsWith("https://")))
                            parts.add(new VideoDownloaderUtils.VideoURLSimpleItem(videoFileUrl, ext));
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }

            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return parts;
    }

    @Override
    protected ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> doInBackground(String... params) {
        return getM3U8Parts(params[0]);
    }

    @Override
    protected void onPostExecute(ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> parts) {
        // Runs on the UI thread; the list is passed on only when a delegate was given.
        if (delegate != null) {
            delegate.M3U8MasterPLParserFinish(parts);
        }
    }
}
