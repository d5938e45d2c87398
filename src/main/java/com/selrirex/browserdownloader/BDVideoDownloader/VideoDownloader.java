/*
 * Downloads one URL to device storage on a background thread and reports progress through an
 * optional dialog, an ongoing notification and listeners. Callers set the referer, cookies, task
 * ID, URL, listeners and dialog visibility with setters before execute, because onPreExecute and
 * doInBackground read them. onPreExecute takes a wake lock and posts the first notification.
 * doInBackground streams the HTTP body into a MediaStore Downloads entry on Android 10+ or a file
 * at downloadPath + outFileName on older versions, and onProgressUpdate mirrors the percentages to
 * the UI. onPostExecute releases the lock, clears the progress UI and, after a delay, shows an
 * error or success notification; on success it also stores a grid item with a preview on a
 * separate thread. The fields downloadedUri, downloadPath and outFileName link writing, deleting,
 * scanning and opening the file.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.selrirex.browserdownloader.Database.RecordAction;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Service.DownloadService;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.View.BDToast;
import com.selrirex.browserdownloader.View.BDWebView;
import com.selrirex.browserdownloader.View.GridItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The String argument is the URL, and only the first is used. Progress arrives as
 * VideoDownloaderProgressData. The String result is null on success or cancellation and an error
 * message otherwise.
 */
public class VideoDownloader extends AsyncTask<String, VideoDownloaderProgressData, String> {

    /**
     * Static, so it is shared by all instances in the process. Each onPreExecute increments it,
     * which gives every task its own notification ID and PendingIntent request code.
     */
    protected static int currentNotifyID = 0;
    /**
     * Each input.read call fills at most 16384 bytes.
     */
    protected final int BUFFER_SIZE = 1024 * 16;
    protected PowerManager.WakeLock mWakeLock;
    protected String outFileName;
    protected String downloadPath;
    /**
     * Held weakly so the task does not keep a Context alive. Every use calls get() directly, so
     * the context must stay alive for as long as the task runs.
     */
    protected WeakReference<Context> context;
    protected DownloadNotification mProgressNotification;
    protected WeakReference<BDWebView> webView = null;

    /**
     * Set only by getOutputStream on Android 10+ when the MediaStore insert succeeds.
     * deleteDownloadedFile, addToHome and the success notification use it to find the written
     * entry.
     */
    protected Uri downloadedUri = null;

    /**
     * Controls every show, update and dismiss of mProgressDialog. The cancel button listener is
     * attached whether or not this is set.
     */
    protected boolean isProgressDialogVisible = false;

    protected Dialog mProgressDialog;

    /**
     * Stays -1 until setTaskID is called. It is sent as bd_stop_task_id in notification intents
     * and passed to the progress listener so the service can tell tasks apart.
     */
    protected int taskID = -1;

    public VideoDownloader(
            Context _context,
            Dialog _progressDialog,
            String _downloadPath,
            String _outFileName)
    {
        setConstructorData(_context, _progressDialog, _downloadPath, _outFileName);
    }

    public void setWebView(BDWebView _webview)
    {
        webView = new WeakReference<BDWebView>(_webview);
    }

    /**
     * Stores the inputs and makes sure downloadPath ends with a slash, so it can be joined to
     * outFileName by plain concatenation: "dir" + "a.mp4" becomes "dir/a.mp4". A null
     * _downloadPath throws here. A non-null dialog must contain a btnCancelDownload view.
     */
    protected void setConstructorData(
            Context _context,
            final Dialog _progressDialog,
            String _downloadPath,
            String _outFileName)
    {
        context = new WeakReference<>(_context);
        mProgressDialog = _progressDialog;
        downloadPath = _downloadPath;
        outFileName = _outFileName;

        if(!downloadPath.endsWith("/"))
        {
            downloadPath += "/";
        }

        //Cancel button of the progress dialog stops the download
        if(mProgressDialog != null)
        {
            // Inside the anonymous listener, this refers to the listener, so the task is captured
            // here in order to cancel it.
            final VideoDownloader thisTask =  this;
            Button btnCancelDownload = _progressDialog.findViewById(R.id.btnCancelDownload);
            btnCancelDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel(true) interrupts the background thread and makes isCancelled() return
                    // true, so the read loop stops at its next check. AsyncTask then calls
                    // onCancelled instead of onPostExecute, and onCancelled releases the wake
                    // lock.
                    thisTask.cancel(true);
                    _progressDialog.dismiss();
                    thisTask.cancelNotify();

                    //Delete download file from storage
                    if (!deleteDownloadedFile()) {
                        BDToast.show(thisTask.context.get(), "Cannot delete downloaded file!");
                    }
                }
            });
        }
    }

    /**
     * Deletes the media store entry written from Android 10, else downloadPath + outFileName.
     * Returns false when nothing was deleted.
     */
    protected boolean deleteDownloadedFile()
    {
        // On Android 10+ the download exists as a MediaStore row, which is deleted by its Uri.
        // Success means at least one row was removed. Without a stored Uri, the method falls back
        // to deleting by path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && downloadedUri != null)
        {
            return context.get().getContentResolver().delete(downloadedUri, null, null) > 0;
        }
        File file = new File(downloadPath + outFileName);
        return file.delete(); //delete downloaded file from storage
    }

    /**
     * Aborts the task from outside the dialog: it removes the progress notification, cancels the
     * task and deletes whatever was written. Unlike the dialog's cancel button, it leaves the
     * dialog as it is.
     */
    public void stop()
    {
        if(mProgressNotification != null)
        {
            mProgressNotification.dismiss();
        }

        cancel(true);

        //Delete download file from storage
        if(!deleteDownloadedFile())
        {
            BDToast.show(context.get(), "Cannot delete downloaded file!");
        }
    }

    /**
     * Removes only the ongoing notification; the task and the file are left untouched.
     */
    public void cancelNotify()
    {
        if(mProgressNotification != null)
        {
            mProgressNotification.dismiss();
        }
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();

            // Both headers come from the setters. Their default is an empty string, which adds no
            // header, so the setters must run before execute.
            if(!TextUtils.isEmpty(requestReferer)) {
                connection.setRequestProperty("Referer", requestReferer);
            }

            if(!TextUtils.isEmpty(requestCookies)) {
                connection.setRequestProperty("Cookie", requestCookies);
            }

            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // This is -1 when the server sends no Content-Length or the length exceeds
            // Integer.MAX_VALUE. In that case no progress is published, and the dialog and
            // notification stay at their starting values.
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // Returns null if the MediaStore insert or the file open fails. The first write then
            // throws NullPointerException, which the catch block returns as the error string.
            output = getOutputStream();

            byte data[] = new byte[BUFFER_SIZE];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1)
            {
                // allow canceling with back button
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;

                // publishing the progress....
                if (fileLength > 0) {// only if total length is known
                    // Computed in long so that total * 100 cannot overflow int; for example,
                    // 5,000,000 of 20,000,000 bytes gives 25. The value is published before the
                    // chunk is written, so it counts bytes read. Total and fragment progress get
                    // the same number and the file index is 1 of 1, because this class downloads a
                    // single file.
                    int _progressPercent = (int) (total * 100 / fileLength);
                    publishProgress(
                            new VideoDownloaderProgressData(1,1,
                                    _progressPercent, _progressPercent,
                                    outFileName, outFileName));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or a refused connection, becomes the result
            // string. A part already written is removed.
            if (output != null) deleteDownloadedFile();
            return e.toString();
        } finally {
            // The output is closed before the input. Close errors are ignored, so the result
            // already chosen above stands.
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
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        currentNotifyID++;
        mProgressNotification = new DownloadNotification(currentNotifyID);
        PowerManager pm = (PowerManager) context.get().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        // The lock releases itself after 10 minutes (600,000 ms). onPostExecute or onCancelled
        // releases it earlier only if it is still held.
        mWakeLock.acquire(10*60*1000L /*10 minutes*/);
        // The dialog appears only if setProgressDialogVisible(true) was called before execute.
        if(isProgressDialogVisible) {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }
        mProgressNotification.downloadStart();
    }

    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress) {
        super.onProgressUpdate(progress);
        final VideoDownloaderProgressData progressData = progress[0];
        if(isProgressDialogVisible) {
            if (mProgressDialog != null) {

                final TextView textViewOutFile = mProgressDialog.findViewById(R.id.textViewOutFile);
                final TextView textViewCurrentFragment = mProgressDialog.findViewById(R.id.textViewCurrentFragment);
                final TextView textViewFragments = mProgressDialog.findViewById(R.id.textViewFragments);
                final TextView totalProgressPercent = mProgressDialog.findViewById(R.id.totalProgressPercent);
                final TextView totalProgressCount = mProgressDialog.findViewById(R.id.totalProgressCount);
                final ProgressBar progressBarTotal = mProgressDialog.findViewById(R.id.progressBarTotal);
                final ProgressBar progressBarCurrentFragment = mProgressDialog.findViewById(R.id.progressBarCurrentFragment);

                textViewOutFile.setText(progressData.getOutFileName());
                textViewCurrentFragment.setText(progressData.getCurrentFragmentName());
                // With the values doInBackground sends, this shows " (1/1)".
                textViewFragments.setText(" (" + progressData.getCurrentFile() + "/" + progressData.getTotalFiles() + ")");
                String sTotalProgressPercent = progressData.getTotalProgress() + "%";
                String sTotalProgressCount = progressData.getCurrentFile() + "/" + progressData.getTotalFiles();
                totalProgressPercent.setText(sTotalProgressPercent);
                totalProgressCount.setText(sTotalProgressCount);

                progressBarTotal.setMax(100);
                progressBarTotal.setProgress(progressData.getTotalProgress());
                progressBarCurrentFragment.setMax(100);
                progressBarCurrentFragment.setProgress(progressData.getCurrentFragmentProgress());
            }
        }
        // The notification is updated whether or not the dialog is visible. downloadProgress
        // decides itself whether to redraw.
        mProgressNotification.downloadProgress(100, progressData.getTotalProgress());
    }

    /**
     * On Android 10+ this inserts a row into MediaStore Downloads under Download/bd_downloads,
     * named outFileName, stores its Uri and opens it for writing; downloadPath is not used on that
     * branch. Older versions open downloadPath + outFileName directly, which truncates an existing
     * file. Any failure prints the stack trace and returns null.
     */
    protected OutputStream getOutputStream()
    {
        Log.d("VideoDownloader_TAG","getOutputStream");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            try
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Video.Media.TITLE, outFileName);
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, outFileName);
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS+"/bd_downloads");
                ContentResolver resolver = context.get().getContentResolver();

                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if(uri != null)
                {
                    downloadedUri = uri;
                    return resolver.openOutputStream(uri);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        else
        {
            try
            {
                return new FileOutputStream(downloadPath + outFileName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
    }

    @Override
    protected void onPostExecute(final String result) {
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        if(isProgressDialogVisible) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
        if(mProgressNotification != null)
        {
            mProgressNotification.dismiss();
        }
        if (result != null) {
            // A Handler created without a Looper binds to the calling thread, which is the main
            // thread here. The error notification and toast are posted 1 s later, and the success
            // path below waits 2 s.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    BDToast.show(context.get(), "Download error: " + result);
                    mProgressNotification.downloadError(result);
                }
            }, 1000); 
        }
        else
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    BDToast.show(context.get(),"File downloaded");

                    //Add to home downloaded file
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            addToHome();
                        }
                    }).start();

                    if(downloadCompleteListener != null)
                    {
                        downloadCompleteListener.onDownloadComplete();
                    }

                    //Show download end notify
                    mProgressNotification.downloadEnd();
                }
            }, 2000);
        }

    }

    /**
     * Asks the media scanner to index the file, then stores a GridItem with the title, location,
     * preview file name and ordinal through RecordAction. The preview bitmap is saved to a file
     * named from the current time in milliseconds.
     */
    protected void addToHome()
    {
        // Before Q the file is written by path and no Uri is stored
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && downloadedUri == null)
        {
            return;
        }

        Context _context = context.get();

        // The scan uses downloadPath + outFileName on every Android version. The callback only
        // logs the scanned path and Uri.
        MediaScannerConnection.scanFile(_context, new String[] { downloadPath+ outFileName },
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

        //===Fill GridItem
        String fileTitle = outFileName;
        String fileDataURI = downloadPath + outFileName;
        String filePreviewName = System.currentTimeMillis() + ".png";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // On Android 10+ the grid stores the content Uri string instead of a path, because the
            // file was written through MediaStore.
            fileDataURI = downloadedUri.toString();
        }

        //===Get preview from file===
        Bitmap bitmap = null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                retriever.setDataSource(context.get(), downloadedUri);
            }
            else
            {
                retriever.setDataSource(downloadPath + outFileName);
            }
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // If no duration metadata is present, parseLong(null) throws. The catch then leaves
            // bitmap null, and the poster drawable below is used instead.
            long timeInMillisec = Long.parseLong(time);
            bitmap = retriever.getFrameAtTime(timeInMillisec/2 , MediaMetadataRetriever.OPTION_NEXT_SYNC);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // release() can throw; the error is ignored so the fallback and the grid insert still
            // run.
            try { retriever.release(); } catch (Exception ignored) {}
        }

        if(bitmap == null)
        {
            bitmap = BitmapFactory.decodeResource(context.get().getResources(), R.drawable.ic_media_video_poster);
        }
        // This is skipped only if the poster drawable also fails to decode.
        if(bitmap != null)
        {
            RecordAction action = new RecordAction(context.get());
            action.open(true);
            // The new item's ordinal is the current count of grid items; with three stored items,
            // the new one gets 3.
            int num = action.listGrid().size();

            GridItem gridItem = new GridItem(
                    fileTitle,//Title
                    fileDataURI,//FilePath
                    filePreviewName,//Preview file name
                    num//Ordinal num
            );

            BrowserUnit.bitmap2File(context.get(),bitmap,filePreviewName);
            action.addGridItem(gridItem);
            action.close();
        }
    }

    /**
     * Manages one notification ID for this task. It starts as an ongoing progress notification
     * whose Cancel action sends DS_CANCEL_DOWNLOAD with the task ID to DownloadService. A success
     * or error notification later replaces it under the same ID. It reads the outer task's
     * context, taskID, outFileName, downloadPath and downloadedUri.
     */
    protected class DownloadNotification
    {
        private int DOWNLOAD_NOTIFY_ID = 0;
        private NotificationManager mNotifyManager = null;
        private NotificationCompat.Builder mBuilder = null;
        private final String NOTIFICATION_CHANNEL_ID = "bdownloader_2";
        private final String NOTIFICATION_CHANNEL_NAME = "BrowserDownloader";
        private Notification mNotify = null;

        private int currentProgress = 0;

        public DownloadNotification(int notifyID)
        {

            // The notification ID is also the PendingIntent request code, which keeps each task's
            // intents distinct.
            DOWNLOAD_NOTIFY_ID = notifyID;
            mNotifyManager = (NotificationManager) context.get().getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent piCancel = null;
            Intent startServiceIntent = new Intent(context.get(), DownloadService.class);
            startServiceIntent.setAction(DownloadService.DS_CANCEL_DOWNLOAD);
            startServiceIntent.putExtra("bd_stop_task_id", taskID);

            // Both branches wrap the same intent and request code. Below Android 12 the
            // PendingIntent is immutable; from Android 12 on it is mutable, and from that version
            // one of the two flags must be given.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                piCancel = PendingIntent.getService(context.get(),
                        DOWNLOAD_NOTIFY_ID,
                        startServiceIntent,
                        PendingIntent.FLAG_IMMUTABLE);
            }
            else
            {
                piCancel = PendingIntent.getService(context.get(),
                        DOWNLOAD_NOTIFY_ID,
                        startServiceIntent,
                        PendingIntent.FLAG_MUTABLE);
            }

            // Notification channels exist from Android 8. Creating a channel with an existing ID
            // again leaves a single channel, so each task can call this.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);

                channel.setSound(null, null);//make notify don't have sound

                mNotifyManager.createNotificationChannel(channel);

                mBuilder = new NotificationCompat.Builder(context.get(), NOTIFICATION_CHANNEL_ID);

                mBuilder.setContentTitle("Download");
                mBuilder.setContentText("Download file");
                mBuilder.setSmallIcon(R.drawable.ic_notify_new2);
                // An ongoing notification cannot be swiped away. Only dismiss() or the final
                // notification, which reuses the same ID, removes it.
                mBuilder.setOngoing(true);
                mBuilder.addAction(R.drawable.ic_action_cl_active, "Cancel", piCancel);
                mBuilder.setSmallIcon(R.drawable.ic_notify_new2);
                mBuilder.setColor(context.get().getColor(R.color.transparent));

            }
            else
            {
                mBuilder = new NotificationCompat.Builder(context.get())
                        .setContentTitle("Download")
                        .setContentText("Download file")
                        .setSmallIcon(R.drawable.ic_notify_new2)
                        .setOngoing(true)
                        .addAction(R.drawable.ic_action_cl_active, "Cancel", piCancel);

            }

        }

        /**
         * Builds from the shared builder and reposts under the same ID, replacing the earlier
         * notification.
         */
        private void updateNotifyUI()
        {
            mNotify = mBuilder.build();
            mNotifyManager.notify(DOWNLOAD_NOTIFY_ID, mNotify);
        }

        public void downloadStart()
        {
            mBuilder.setContentTitle("Download " + 0 +"%");
            mBuilder.setContentText(outFileName);
            mBuilder.setProgress(100, 0, false);

            updateNotifyUI();
        }

        public void downloadEnd()
        {
            showFinalNotify();
        }

        public void downloadError(String _errorString)
        {
            showFinalNotify_Error(_errorString);
        }

        /**
         *
         * must update from 0 to 100%
         *
         * @param maxValue - maximum nominal value
         * @param progressValue
         */
        public void downloadProgress(int maxValue, int progressValue)
        {
            if(currentProgress <= progressValue - 1 || progressValue == 100)
            {
                mBuilder.setContentTitle("Download " + progressValue +"%");
                mBuilder.setContentText(outFileName);
                mBuilder.setProgress(maxValue, progressValue, false);

                updateNotifyUI();
            }

            // Stored even when nothing was drawn, so the next comparison uses the last value seen
            // rather than the last value drawn.
            currentProgress = progressValue;

            if(downloadProgressListener != null)
            {
                downloadProgressListener.onProgressUpdate(taskID, urlToDownload, progressValue);
            }
        }

        private void showFinalNotify_Error(String _errorStr)
        {
            NotificationCompat.Builder mBuilder = null;
            String channelId = "";
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                channelId = NOTIFICATION_CHANNEL_ID;

                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);

                channel.setSound(null, null);//make notify don't have sound

                mNotifyManager.createNotificationChannel(channel);
                mBuilder = new NotificationCompat.Builder(context.get(), channelId)
                        .setSmallIcon(R.drawable.ic_notify_new2)
                        .setContentTitle("Error")
                        .setAutoCancel(true)
                        .setContentText(_errorStr);
            }
            else
            {
                mBuilder = new NotificationCompat.Builder(context.get())
                        .setSmallIcon(R.drawable.ic_notify_new2)
                        .setContentTitle("Error")
                        .setAutoCancel(true)
                        .setContentText(_errorStr);
            }

            Intent intent = new Intent(context.get(), DownloadService.class);
            intent.setAction(DownloadService.DS_CANCEL_DOWNLOAD);
            intent.putExtra("downloadPath", downloadPath);
            intent.putExtra("videoOutFileName", outFileName);
            intent.putExtra("bd_stop_task_id", taskID);



            PendingIntent contentIntent = null;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code,
                // so the service receives these extras rather than the Cancel action's.
                contentIntent = PendingIntent.getService(context.get(),
                        DOWNLOAD_NOTIFY_ID,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else
            {
                contentIntent = PendingIntent.getService(context.get(),
                        DOWNLOAD_NOTIFY_ID,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            }

            mBuilder.setContentIntent(contentIntent);

            mNotifyManager.notify(DOWNLOAD_NOTIFY_ID, mBuilder.build());
        }

        /**
         * Show user that download complete
         */
        private void showFinalNotify() {
            NotificationCompat.Builder mBuilder = null;
            String channelId = "";
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                channelId = NOTIFICATION_CHANNEL_ID;

                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);

                channel.setSound(null, null);//make notify don't have sound

                mNotifyManager.createNotificationChannel(channel);
                mBuilder = new NotificationCompat.Builder(context.get(), channelId)
                        .setSmallIcon(R.drawable.ic_notify_new2)
                        .setContentTitle("File downloaded")
                        .setAutoCancel(true)
                        .setContentText(outFileName);
            }
            else
            {
                mBuilder = new NotificationCompat.Builder(context.get())
                        .setSmallIcon(R.drawable.ic_notify_new2)
                        .setContentTitle("File downloaded")
                        .setAutoCancel(true)
                        .setContentText(outFileName);
            }

            Intent intent = new Intent(context.get(), DownloadService.class);
            intent.setAction(DownloadService.DS_OPEN_DOWNLOAD);
            intent.putExtra("downloadPath", downloadPath);
            intent.putExtra("videoOutFileName", outFileName);
            intent.putExtra("bd_stop_task_id", taskID);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent.putExtra("downloadedUri", downloadedUri);
            }

            PendingIntent contentIntent = null;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getService(context.get(),
                        DOWNLOAD_NOTIFY_ID,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else
            {
                contentIntent = PendingIntent.getService(context.get(),
                        DOWNLOAD_NOTIFY_ID,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            }

            mBuilder.setContentIntent(contentIntent);

            mNotifyManager.notify(DOWNLOAD_NOTIFY_ID, mBuilder.build());
        }

        /**
         * Cancels by ID, which also removes the final notification if it is already showing.
         */
        public void dismiss()
        {
            mNotifyManager.cancel(DOWNLOAD_NOTIFY_ID);
        }
    }

    //-------------Request values-----
    public void setRequestReferer(String _requestReferer)
    {
        // Sent as the Referer header; it only takes effect if set before execute.
        requestReferer = _requestReferer;
    }

    public void setRequestCookies(String _requestCookies)
    {
        requestCookies = _requestCookies;
    }

    /**
     * Empty by default, which means no Cookie header is sent.
     */
    protected String requestCookies = "";

    protected String requestReferer = "";

    //-----------------------------------------------PUBLIC INTERFACE-------------------------------------------
    //=======================Listeners======================
    protected DownloadCompleteListener downloadCompleteListener = null;
    /**
     * Both listeners are optional. The progress listener is called from onProgressUpdate, on the
     * UI thread. The completion listener is called only on success, about 2 s after onPostExecute.
     */
    protected DownloadProgressListener downloadProgressListener = null;

    /**
     * Receive progress of download update
     */
    public interface DownloadProgressListener {
        /**
         * Call after download progress update
         *
         * @param taskID
         * @param urlToDownload
         * @param progress - % of progress, 0 <= progress <= 100
         */
        public void onProgressUpdate(int taskID, String urlToDownload, int progress);
    }

    /**
     * Fires only for a null result, never for errors or cancellation.
     */
    public interface DownloadCompleteListener
    {
        public void onDownloadComplete();
    }

    public void setDownloadCompleteListener(DownloadCompleteListener _downloadCompleteListener)
    {
        downloadCompleteListener = _downloadCompleteListener;
    }

    public void setDownloadProgressListener(DownloadProgressListener _downloadProgressListener)
    {
        downloadProgressListener = _downloadProgressListener;
    }
    //--------User data-----
    public void setDownloadService(DownloadService _downloadService)
    {

    }

    /**
     * Must be set before execute, because onPreExecute shows the dialog only when this is true.
     */
    public void setProgressDialogVisible(boolean _val)
    {
        isProgressDialogVisible = _val;
    }

    /**
     * Must be set before execute, because the notification's cancel intent reads taskID in
     * onPreExecute.
     */
    public void setTaskID(int _val)
    {
        taskID = _val;
    }
    //--------Service data-----
    protected String urlToDownload = "";
    /**
     * This value is only reported to the progress listener. The URL actually downloaded is the
     * argument passed to execute, so the two differ unless the caller sets both to the same value.
     */
    public String getUrlToDownload()
    {
        return urlToDownload;
    }

    public void setUrlToDownload(String _val)
    {
        urlToDownload = _val;
    }
}
