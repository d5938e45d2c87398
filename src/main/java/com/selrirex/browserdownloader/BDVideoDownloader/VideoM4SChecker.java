/*
 * Checks in the background whether a URL's response text mentions an .m4s file, then reports the
 * answer to a listener. The static checkM4SUrl does the blocking fetch and search; the task wraps
 * it and delivers the boolean on the UI thread.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoM4SChecker extends AsyncTask<String, Integer, Boolean> {

    protected static final String M4S_KEY = ".m4s";

    protected static final int BUFFER_SIZE = 16384;

    private final VideoM4SCheckerListener delegate;

    public VideoM4SChecker(VideoM4SCheckerListener _delegate) {
        delegate = _delegate;
    }

    /**
     * Loads the whole body into memory and returns true if ".m4s" appears anywhere in it. Non-200
     * responses and any exception give false.
     */
    public static boolean checkM4SUrl(String fileUrl) {
        BufferedInputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(fileUrl).openConnection();

            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return  false;

            StringBuilder stringBuilder = new StringBuilder();

            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators before the search.
                stringBuilder.append(line);
            }
            return stringBuilder.toString().contains(M4S_KEY);
        } catch (Exception ignored) {
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }

            if (urlConnection != null) {
                try {
                    urlConnection.getInputStream().close();
                } catch (Exception ignored){

                }
                urlConnection.disconnect();
            }
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return checkM4SUrl(params[0]);
    }

    public interface VideoM4SCheckerListener {
        void OnComplete(boolean isM4S);
    }


    /**
     * Runs on the UI thread; no callback is made when delegate is null.
     */
    @Override
    protected void onPostExecute(Boolean isM4S) {
        if (delegate != null) {
            delegate.OnComplete(isM4S);
        }
    }
}
