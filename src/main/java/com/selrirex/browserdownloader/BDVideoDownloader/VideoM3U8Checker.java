/*
 * Checks in the background whether a URL serves an HLS playlist with at least one media segment,
 * then reports the answer to a listener. The static checkM3U8Url does the blocking work and can
 * also be called directly off the main thread; the task only wraps it and delivers its boolean on
 * the UI thread.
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

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoM3U8Checker extends AsyncTask<String, Integer, Boolean> {
    private VideoM3U8CheckerListener delegate;

    public VideoM3U8Checker(VideoM3U8CheckerListener _delegate) {
        delegate = _delegate;
    }

    /**
     * Blocks on the network. Returns true only for a 200 response whose lenient parse yields a
     * media playlist with at least one track.
     */
    public static boolean checkM3U8Url(String playlistUrl) {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(playlistUrl).openConnection();

            // The playlist URL is sent as its own Referer.
            urlConnection.setRequestProperty ( "Referer", playlistUrl );
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return  false;

            inputStream = urlConnection.getInputStream();

            try {
                Playlist playlist = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT).parse();
                MediaPlaylist mediaPlaylist = playlist.getMediaPlaylist();
                return mediaPlaylist.getTracks().size() > 0;
            } catch (Exception e) {
                Log.i("VideoM3U8Checker", e.getMessage());
            }


        } catch (Exception e) {
            return  false;
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }

            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return checkM3U8Url(params[0]);
    }

    public interface VideoM3U8CheckerListener {
        void OnComplete(boolean isM3U8);
    }


    /**
     * Runs on the UI thread after doInBackground; no callback is made when delegate is null.
     */
    @Override
    protected void onPostExecute(Boolean isM3U8) {
        if (delegate != null) {
            delegate.OnComplete(isM3U8);
        }
    }
}
