/*
 * Downloads a segmented video described by a JSON manifest and writes it to one output file.
 * doInBackground reads the manifest into a string, derives the manifest's folder URL and calls
 * downloadSegments for the "video" entry. downloadSegments writes the base64 init segment embedded
 * in the manifest first, then fetches each listed segment in order and appends its bytes to the
 * same stream. Progress is published per read chunk and drawn by onProgressUpdate exactly as in
 * the playlist downloader. The result is null on success or cancellation, and otherwise a text
 * describing the HTTP error or JSON/I/O exception.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrirex.browserdownloader.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloaderM4S extends VideoDownloader {
    public VideoDownloaderM4S(Context context, Dialog dialog, String downloadPath, String outFileName) {
        super(context, dialog, downloadPath, outFileName);
    }

    /**
     * segment is the whole manifest object and type selects the array key; only element 0 of that
     * array is used. Returns null when done or cancelled, or error text on a non-200 reply; JSON
     * and I/O exceptions propagate to the caller.
     */
    protected String downloadSegments(OutputStream output, JSONObject segment, String baseUrl, String type) throws JSONException, IOException {
        String base_url = segment.getString("base_url");

        String requestUrl;

        JSONArray trackSegments = segment.getJSONArray(type);

        JSONObject trackSegment = (JSONObject) trackSegments.get(0);

        String baseSegmentProgressive = trackSegment.getString("init_segment");
        String baseSegmentUrl = trackSegment.getString("base_url");

        String progressiveUri = baseUrl + base_url + baseSegmentUrl;
        JSONArray mediaSegments = trackSegment.getJSONArray("segments");

        int totalCount = mediaSegments.length();

        String error = null;
        // With zero segments, even the init segment is skipped and null is returned.
        if (totalCount > 0) {

            // The init segment must come first in the output, ahead of all media bytes.
            byte[] binaryData = Base64.decode(baseSegmentProgressive, Base64.DEFAULT);
            output.write(binaryData, 0, binaryData.length);

            for (int iSeg = 0; iSeg < totalCount; iSeg++) {

                JSONObject mediaSegment = (JSONObject) mediaSegments.get(iSeg);
                // The raw "url" value serves only as the fragment label in progress.
                String fileName = mediaSegment.getString("url");
                requestUrl = progressiveUri + mediaSegment.getString("url");

                URL url = new URL(requestUrl);
                HttpURLConnection connectionProgressive = (HttpURLConnection) url.openConnection();
                // No Referer is set here, and only 200 is accepted, so a 206 reply aborts the
                // download.
                connectionProgressive.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connectionProgressive.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connectionProgressive.getResponseCode()
                            + " " + connectionProgressive.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connectionProgressive.getContentLength();

                // download the file
                InputStream inputMediaFile = connectionProgressive.getInputStream();

                try {
                    byte data[] = new byte[BUFFER_SIZE];
                    long total = 0;
                    int count;
                    while ((count = inputMediaFile.read(data)) != -1) {
                        // allow canceling
                        if (isCancelled()) {
                            inputMediaFile.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) { // only if total length is known
                            // Same long-based percent as the playlist downloader, e.g. 30000 of
                            // 60000 bytes gives 50.
                            int progressFile = (int) (total * 100 / fileLength);

                            // iSeg is zero-based, so the reported position runs from 0 to
                            // totalCount - 1.
                            VideoDownloaderProgressData progressData = new VideoDownloaderProgressData(totalCount, iSeg, iSeg, progressFile, outFileName, fileName);
                            publishProgress(progressData);
                        }

                        output.write(data, 0, count);
                    }
                } finally {
                    if (inputMediaFile != null) {
                        try {
                            inputMediaFile.close();
                        } catch (IOException ignored) {
                        }
                    }
                    connectionProgressive.disconnect();
                }
            }
        }
        // error is never reassigned, so reaching here always returns null.
        return error;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            StringBuffer jsonString = new StringBuffer();

            input = new BufferedInputStream(connection.getInputStream());
            try {
                // Lines are read with the platform default charset and joined without newlines
                // before parsing.
                BufferedReader in = new BufferedReader(new InputStreamReader(input));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    jsonString.append(inputLine);
                }

                String jsonFullString = jsonString.toString();

                // An empty body skips parsing and writing, so null is returned and no file is
                // opened.
                if (!jsonFullString.equals("")) {
                    String baseUrl = sUrl[0];
                    baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1);

                    String error;
                    try {
                        JSONObject jsonData = new JSONObject(jsonFullString);
                        // The output is opened only after the manifest parses, so a bad manifest
                        // creates no file.
                        output = getOutputStream();

                        // Only the "video" array is downloaded; a non-null result is returned
                        // straight to the caller.
                        error = downloadSegments(output, jsonData, baseUrl, "video");
                        if (error != null) {
                            return error;
                        }
                    } catch (JSONException e) {
                        return e.toString();
                    }
                }

            } catch (Exception e) {
                // Errors in reading or in downloadSegments come back here as text before the outer
                // finally runs.
                return e.toString();
            }

        } catch (Exception e) {
            return e.toString();
        } finally {
            try {
                // Output and input are closed here on every exit path, including the early returns
                // above.
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress) {

        // Only the first progress object of a batch is shown.
        VideoDownloaderProgressData currentProgressData = progress[0];

        // The dialog is refreshed only while shown; the notification is always updated.
        if (isProgressDialogVisible && mProgressDialog != null) {
            TextView textViewOutFile = mProgressDialog.findViewById(R.id.textViewOutFile);
            TextView textViewCurrentFragmentName = mProgressDialog.findViewById(R.id.textViewCurrentFragment);
            TextView textViewFragmentsProgress = mProgressDialog.findViewById(R.id.textViewFragments);
            TextView totalProgressPercent = mProgressDialog.findViewById(R.id.totalProgressPercent);
            TextView totalProgressCount = mProgressDialog.findViewById(R.id.totalProgressCount);
            ProgressBar progressBarTotal = mProgressDialog.findViewById(R.id.progressBarTotal);
            ProgressBar progressBarCurrentFragment = mProgressDialog.findViewById(R.id.progressBarCurrentFragment);



            textViewOutFile.setText(currentProgressData.getOutFileName());
            textViewCurrentFragmentName.setText(currentProgressData.getCurrentFragmentName());
            textViewFragmentsProgress.setText((" (" + currentProgressData.getCurrentFile() + "/" + currentProgressData.getTotalFiles() + ")"));
            // With a zero-based position, segment index 4 of 10 shows "40%", and the last segment
            // shows 90%.
            String strTotalProgressPercent = currentProgressData.getCurrentFile() * 100 / currentProgressData.getTotalFiles() + "%";
            String strTotalProgressCount = currentProgressData.getCurrentFile() + "/" + currentProgressData.getTotalFiles();
            totalProgressPercent.setText(strTotalProgressPercent);
            totalProgressCount.setText(strTotalProgressCount);
            progressBarTotal.setMax(currentProgressData.getTotalFiles());
            progressBarTotal.setProgress(currentProgressData.getCurrentFile());
            progressBarCurrentFragment.setMax(100);
            progressBarCurrentFragment.setProgress(currentProgressData.getCurrentFragmentProgress());
        }

        // The same whole-percent figure feeds the notification, passed with 100 as the first
        // argument.
        int notificationCurrentProgress = currentProgressData.getCurrentFile() * 100 / currentProgressData.getTotalFiles();

        mProgressNotification.downloadProgress(100, notificationCurrentProgress);
    }
}
