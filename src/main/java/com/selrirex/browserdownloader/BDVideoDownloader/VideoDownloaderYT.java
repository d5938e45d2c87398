/*
 * Downloads a separate audio track and video track to temporary files, muxes them into one MP4
 * with mp4parser, and reports progress to a dialog and a notification. doInBackground receives
 * both URLs in one string and downloads audio first, then video, through downloadYTFile. It then
 * calls mergeAudioVideo and deletes the temporary files in its finally block. Results follow the
 * task convention used here: null means success, and a non-null string is an error message. The
 * static matchers let callers sort a captured googlevideo.com playback request into the audio or
 * the video half.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Utils.BufferedWritableFileByteChannel;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloaderYT extends VideoDownloader {
    /**
     * True only for a googlevideo.com videoplayback URL whose MIME type, compared
     * case-insensitively, is exactly audio/webm; a null url or mime throws NullPointerException.
     */
    public static boolean matchYTAudio(String url, String mime) {
        return  url.contains("googlevideo.com/videoplayback") &&
                mime.toLowerCase().equals("audio/webm");
    }

    /**
     * Uses the same URL test as matchYTAudio but checks for video/webm, so a URL and MIME pair can
     * match at most one of the two.
     */
    public static boolean matchYTVideo(String url, String mime) {
        return  url.contains("googlevideo.com/videoplayback") &&
                mime.toLowerCase().equals("video/webm");
    }

    public VideoDownloaderYT(Context context, Dialog progressDialog, String outFolder, String outFileName) {
        super(context, progressDialog, outFolder, outFileName);
    }

    /**
     * Streams one track into the caller's stream, which the caller owns and closes. An error
     * message is returned only for a non-200 response; success and cancellation both return null,
     * so callers must check isCancelled() themselves.
     */
    protected String downloadYTFile(String downloadUrl, OutputStream stream) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();

        connection.connect();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            return "Server returned HTTP " + connection.getResponseCode()
                    + " " + connection.getResponseMessage();
        // This is -1 when the server sends no length, and in that case no progress is published.
        int fileLength = connection.getContentLength();

        InputStream input = connection.getInputStream();
        try {
            byte data[] = new byte[65536];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                if (fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow on large tracks; for
                    // example, 250,000 of 1,000,000 bytes gives 25.
                    int percentage = (int)(total * 100 / fileLength);
                    this.publishProgress(new VideoDownloaderProgressData(
                            fileLength, percentage, fileLength, percentage, outFileName, "1.yt_ts"));
                }
                stream.write(data, 0, count);
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {

                }
            }
            connection.disconnect();
        }

        return null;
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] must contain a newline; without one, indexOf returns -1 and substring throws
        // before the try block is reached.
        String urls = params[0];

        // first line: audio track URL, second line: video track URL
        String audioUrl = urls.substring(0, urls.indexOf("\n"));
        String videoUrl = urls.substring(urls.indexOf("\n") + 1);

        // The two tracks are kept in temporary files named after the output, with _yt_vt and
        // _yt_at suffixes.
        String videoFileName = downloadPath + outFileName + "_yt_vt";
        String audioFileName = downloadPath + outFileName + "_yt_at";

        OutputStream videoOutputStream = null, audioOutputStream = null;

        try {
            audioOutputStream = new FileOutputStream(audioFileName);
            // Audio is fetched first, so a failure or cancel here returns before the video file is
            // even created.
            String downloadError = downloadYTFile(audioUrl, audioOutputStream);
            if (downloadError != null || isCancelled())
                return downloadError;

            videoOutputStream = new FileOutputStream(videoFileName);
            downloadError = downloadYTFile(videoUrl, videoOutputStream);
            if (downloadError != null || isCancelled())
                return downloadError;

            // The track streams are still open at this point, but FileOutputStream has no buffer
            // of its own, so every byte written is already in the files the merge reads.
            String mergeError = mergeAudioVideo(downloadPath + outFileName, videoFileName, audioFileName);
            if (mergeError != null)
                return mergeError;

        } catch (Exception e) {
            // Also catches runtime errors from mergeAudioVideo, such as an audio file with no
            // tracks, and returns them as the task's result string.
            return e.toString();
        } finally {
            // Runs on success too, so the temporary files are removed after the merge. A file is
            // deleted only if its stream was opened.
            try {
                if (videoOutputStream != null) {
                    videoOutputStream.flush();
                    videoOutputStream.close();
                    new File(videoFileName).delete();
                }
                if (audioOutputStream != null) {
                    audioOutputStream.flush();
                    audioOutputStream.close();
                    new File(audioFileName).delete();
                }
            } catch (IOException ignored) {}
        }

        // A null result means both downloads and the merge succeeded.
        return null;
    }

    /**
     * Publishes progress for the merge phase, which has no byte counts, so every value except
     * percentage is fixed.
     */
    private void simplePublishProgress(int percentage, String stage) {
        this.publishProgress(new VideoDownloaderProgressData(
                100, percentage, 1, percentage, outFileName, stage));
    }

    /**
     * Returns null on success or a readable message on failure. mergedFileName is not read; the
     * output comes from getOutputStream(). Progress 10, 30, 50, 70 and 100 is published before
     * opening the video, after the video, after the audio, after the output opens, and after
     * writing.
     */
    protected String mergeAudioVideo(String mergedFileName, String videoFileName, String audioFileName) {
        Movie video, audio;

        simplePublishProgress(10, "Merge");

        try {
            video = MovieCreator.build(new FileDataSourceViaHeapImpl(videoFileName));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "Can not open video part (Runtime Error)!";
        } catch (IOException e) {
            e.printStackTrace();
            return "Can not open video part!";
        }

        simplePublishProgress(30, "Merge");

        try {
            audio = MovieCreator.build(new FileDataSourceViaHeapImpl(audioFileName));
        } catch (IOException e) {
            e.printStackTrace();
            return "Can not open audio part!";
        } catch (NullPointerException e) {
            e.printStackTrace();
            return "Can not open audio part (NullPointerException)!";
        }

        simplePublishProgress(50, "Merge");

        // Only the first audio track is added, so the result holds the video's tracks plus that
        // one track; an audio file with no tracks throws here.
        video.addTrack(audio.getTracks().get(0));

        // Builds the MP4 box tree in memory; nothing is written until writeContainer.
        Container out = new DefaultMp4Builder().build(video);

        OutputStream fos;
        try {
            fos = getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return "Can not create output file!";
        }

        simplePublishProgress(70, "Merge");

        BufferedWritableFileByteChannel byteBufferByteChannel = new BufferedWritableFileByteChannel(fos);

        try {
            out.writeContainer(byteBufferByteChannel);
            // The channel is closed before fos is flushed and closed.
            byteBufferByteChannel.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "Can not write output file!";
        }

        simplePublishProgress(100, "Merge");

        return null;
    }

    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress) {
        // Only the first item of each batch is shown.
        VideoDownloaderProgressData progressData = progress[0];
        if (isProgressDialogVisible && mProgressDialog != null) {
            TextView tvOutFile = mProgressDialog.findViewById(R.id.textViewOutFile);
            TextView tvCurrentFragment = mProgressDialog.findViewById(R.id.textViewCurrentFragment);
            TextView tvFragments = mProgressDialog.findViewById(R.id.textViewFragments);

            TextView tvPercent = mProgressDialog.findViewById(R.id.totalProgressPercent);
            TextView tvFragmentNumber = mProgressDialog.findViewById(R.id.totalProgressCount);
            ProgressBar pGlobalProgress = mProgressDialog.findViewById(R.id.progressBarTotal);
            ProgressBar pCurrentProgress = mProgressDialog.findViewById(R.id.progressBarCurrentFragment);

            tvOutFile.setText(progressData.getOutFileName());
            tvCurrentFragment.setText(progressData.getCurrentFragmentName());
            tvFragments.setText(" (" + progressData.getCurrentFile()
                    + "/" + progressData.getTotalFiles() + ")");

            // getTotalFiles() must be nonzero, or this integer division throws.
            int progressPercent = progressData.getCurrentFile() * 100 / progressData.getTotalFiles();
            String progressPercentStr = progressPercent + "%";
            String progressNumberStr = progressData.getCurrentFile() + "/" + progressData.getTotalFiles();
            tvPercent.setText(progressPercentStr);
            tvFragmentNumber.setText(progressNumberStr);
            pGlobalProgress.setMax(progressData.getTotalFiles());
            pGlobalProgress.setProgress(progressData.getCurrentFile());
            pCurrentProgress.setMax(100);
            pCurrentProgress.setProgress(progressData.getCurrentFragmentProgress());
        }

        // The notification is updated even while the dialog is hidden, always on a 0–100 scale.
        mProgressNotification.downloadProgress(100,
                progressData.getCurrentFragmentProgress());
    }
}
