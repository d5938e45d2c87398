/*
 * Downloads an HLS-style media playlist and joins all of its segments into a single output file.
 * doInBackground fetches the playlist URL and parses it with the m3u8 library. It then resolves
 * each track URI against the playlist's folder or site root and copies every segment, in playlist
 * order, into the one stream from getOutputStream(). Progress objects passed to publishProgress
 * are drawn by onProgressUpdate into the dialog and the notification. The result is null on
 * success, on cancellation or for an empty playlist, and otherwise a text describing the HTTP
 * error or exception.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrirex.browserdownloader.R;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.TrackData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

public class VideoDownloaderM3U8 extends VideoDownloader {
    public VideoDownloaderM3U8(Context context, Dialog dialog, String downloadPath, String outFileName) {
        super(context, dialog, downloadPath, outFileName);
    }

    @Override
    protected String doInBackground(String... strings) {
        int count;

        // strings[0] is the playlist URL; it is also sent as its own Referer and is the base for
        // relative track URIs.
        String playlistUrl = strings[0];

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(playlistUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Referer", strings[0]);
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // read the playlist
            input = connection.getInputStream();

            // LENIENT mode lets the parser accept non-conforming tags; any parse failure throws
            // and is returned as text by the outer catch.
            PlaylistParser parser = new PlaylistParser(input, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT);

            // Tracks keep playlist order, which is also the order their bytes are written.
            List<TrackData> tracks = parser.parse().getMediaPlaylist().getTracks();

            // With no tracks, no output stream is opened and the method falls through to return
            // null.
            if (tracks.size() > 0) {
                output = getOutputStream();
                // One-based counter of the segment being copied, used only for progress.
                int currentTrack = 1;

                String targetFolderUrlRoot = strings[0].substring(0, strings[0].lastIndexOf("/"));
                if (!targetFolderUrlRoot.endsWith("/")) {
                    targetFolderUrlRoot = targetFolderUrlRoot + "/";
                }

                for (TrackData trackData : tracks) {

                    HttpURLConnection connectionMediaFile = null;

                    String mediaUrl;
                    String trackUri = trackData.getUri();
                    if (!trackUri.contains(targetFolderUrlRoot) && !trackUri.startsWith("/") && !trackUri.startsWith("http://") && !trackUri.startsWith("https://")) {
                        trackUri = targetFolderUrlRoot + trackUri;
                    }
                    if (trackUri.startsWith("/")) {
                        URI pageUrl = new URI(targetFolderUrlRoot);

                        String scheme = pageUrl.getScheme();
                        String host = pageUrl.getAuthority();

                        String siteUrl = scheme + "://" + host;
                        trackUri = siteUrl + trackUri;
                    }
                    mediaUrl = trackUri;

                    // The guessed name is used only as the fragment label in progress updates.
                    String fileNameWithExtension = URLUtil.guessFileName(mediaUrl, null, null);

                    URL urlMediaFile = new URL(mediaUrl);
                    connectionMediaFile = (HttpURLConnection) urlMediaFile.openConnection();
                    connectionMediaFile.setRequestProperty("Referer", mediaUrl);
                    connectionMediaFile.connect();
                    // expect HTTP 200 OK or 206 Partial Content, so we don't mistakenly save error report
                    // instead of the file
                    if (connectionMediaFile.getResponseCode() != HttpURLConnection.HTTP_OK && connectionMediaFile.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        return "Server returned HTTP " + connectionMediaFile.getResponseCode()
                                + " " + connectionMediaFile.getResponseMessage();
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connectionMediaFile.getContentLength();

                    // download the file
                    InputStream inputMediaFile = connectionMediaFile.getInputStream();

                    try {
                        // The buffer is reused for every read, and only the first count bytes of
                        // each read are written.
                        byte data[] = new byte[BUFFER_SIZE];
                        long total = 0;

                        int totalCount = tracks.size();
                        while ((count = inputMediaFile.read(data)) != -1) {
                            // allow canceling
                            if (isCancelled()) {
                                inputMediaFile.close();
                                return null;
                            }
                            total += count;
                            // publishing the progress....
                            if (fileLength > 0) { // only if total length is known
                                // The long arithmetic keeps total * 100 from overflowing, e.g.
                                // 51200 of 102400 bytes gives 50.
                                int progressFile = (int) (total * 100 / fileLength);
                                // The same one-based track number fills both file-position
                                // arguments, and the guessed name labels the fragment.
                                VideoDownloaderProgressData progressData = new VideoDownloaderProgressData(totalCount, currentTrack, currentTrack, progressFile, outFileName, fileNameWithExtension);
                                publishProgress(progressData);
                            }
                            // Each segment is appended directly after the previous one, so the
                            // output is their plain concatenation.
                            output.write(data, 0, count);
                        }
                    } finally {
                        // This runs on normal end, on the cancel return and on exceptions, so each
                        // segment connection is released before the next one opens.
                        if (inputMediaFile != null) {
                            try {
                                inputMediaFile.close();
                            } catch (IOException ignored) {
                            }
                        }
                        connectionMediaFile.disconnect();
                    }
                    // Advances only after a segment has been copied completely.
                    currentTrack++;

                }
            }

        } catch (Exception e) {
            // Malformed URLs, URI syntax errors, I/O failures and parser errors all end the
            // download and come back as their toString() text.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        // Null signals success to the caller.
        return null;
    }

    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress) {

        // Only the first progress object of a batch is shown.
        VideoDownloaderProgressData currentProgressData = progress[0];

        // The dialog views are touched only while the dialog is shown; the notification below is
        // updated either way.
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
            // Integer division gives whole percents, e.g. file 3 of 10 gives "30%".
            String strTotalProgressPercent = currentProgressData.getCurrentFile() * 100 / currentProgressData.getTotalFiles() + "%";
            String strTotalProgressCount = currentProgressData.getCurrentFile() + "/" + currentProgressData.getTotalFiles();
            totalProgressPercent.setText(strTotalProgressPercent);
            totalProgressCount.setText(strTotalProgressCount);
            // The total bar counts files, while the fragment bar below counts percent of the
            // current file.
            progressBarTotal.setMax(currentProgressData.getTotalFiles());
            progressBarTotal.setProgress(currentProgressData.getCurrentFile());
            progressBarCurrentFragment.setMax(100);
            progressBarCurrentFragment.setProgress(currentProgressData.getCurrentFragmentProgress());
        }

        // The same whole-percent overall figure drives the notification.
        int notificationCurrentProgress = currentProgressData.getCurrentFile() * 100 / currentProgressData.getTotalFiles();

        mProgressNotification.downloadProgress(100, notificationCurrentProgress);
    }

}
