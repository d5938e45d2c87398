/*
 * Runs video downloads as a started service driven by intent actions. Start builds a downloader
 * for the requested stream type, registers it in the shared static task list and executes it;
 * cancel stops a task by its id; open plays a finished file and drops its task. Completion and
 * progress from each task are passed to VideosUnit, which sends the video count and progress
 * messages. The service stops itself once every slot in the list is empty.
 */
package com.selrirex.browserdownloader.Service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloader;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderM3U8;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderM4S;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderMPD;
import com.selrirex.browserdownloader.Unit.VideosUnit;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Started service that runs video downloads. Each running task sits in a static list, and a task's
 * position in that list is the id that later cancel and open intents send as "bd_stop_task_id".
 * A task that is done with leaves an empty slot, so the positions of the others stay.
 */
public class DownloadService extends Service
{
    public DownloadService() {
    }

    // intent actions handled in onStartCommand
    public static final String DS_START_DOWNLOAD = "BDDS_START_DOWNLOAD";
    public static final String DS_CANCEL_DOWNLOAD = "BDDS_CANCEL_DOWNLOAD";
    public static final String DS_OPEN_DOWNLOAD = "BDDS_OPEN_DOWNLOAD";
    /**
     * Shared by all instances and never shrunk by the code here, so task ids keep rising; a slot
     * set to null marks a finished or cancelled task.
     */
    private static final ArrayList<VideoDownloader> videoDownloaderArrayList = new ArrayList<>();

    private boolean isRunInForeground = false;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky service restarted by the system gets a null intent, and an intent without an
        // action matches no case; both are ignored.
        if( null == intent ) return START_STICKY;
        if( null == intent.getAction() ) return START_STICKY;

        switch (intent.getAction()) {
            case DS_START_DOWNLOAD:
                prepareDownload(intent);
                break;
            case DS_CANCEL_DOWNLOAD:
                cancelDownload(intent);
                break;
            case DS_OPEN_DOWNLOAD:
                openDownload(intent);
                break;
        }

        return START_STICKY;
    }

    private void prepareDownload(Intent intent)
    {
        if( null == intent ) return;

        String videoURL = intent.getStringExtra("videoURL");
        String downloadPath = intent.getStringExtra("downloadPath");
        String videoURLOutputFileName = intent.getStringExtra("videoOutFileName");
        String vURLFileType = intent.getStringExtra("fileType");
        String requestReferer = intent.getStringExtra("requestReferer");
        String requestCookies = intent.getStringExtra("requestCookies");

        // Referer and cookies may be null, but the URL, directory, file name and type must all be
        // present or nothing starts.
        if( null ==videoURL || null == downloadPath || null == videoURLOutputFileName || null == vURLFileType ) return;

        startDownload(videoURL, downloadPath, videoURLOutputFileName, vURLFileType, requestReferer, requestCookies);
    }

    private void cancelDownload(Intent intent)
    {
        if( null == intent ) return;

        int taskIdToStop = intent.getIntExtra("bd_stop_task_id", -1);

        Log.d("CancelReceiver ::", "" + taskIdToStop);

        // An id of -1 (extra absent) or one past the end of the list is ignored.
        if( taskIdToStop < 0 || taskIdToStop >= videoDownloaderArrayList.size() )
        {
            return;
        }

        VideoDownloader videoDownloader = videoDownloaderArrayList.get(taskIdToStop);

        if( null != videoDownloader ) {
            videoDownloader.stop();
            videoDownloaderArrayList.set(taskIdToStop, null);
            // Counts the empty slots; if they equal the list size, as with [null, null] giving 2
            // of 2, no task is left and the service stops.
            if( Collections.frequency(videoDownloaderArrayList, null) == videoDownloaderArrayList.size() ) {
                stopSelf();
            }
        }
    }

    private void openDownload(Intent intent)
    {
        if( null == intent ) return;

        // Before Android Q the target is the directory string joined directly to the file name;
        // from Q the downloadedUri extra replaces it.
        Uri contentUri = Uri.parse(intent.getStringExtra("downloadPath") + intent.getStringExtra("videoOutFileName"));
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            contentUri = intent.getParcelableExtra("downloadedUri");
        }

        Intent videoIntent = new Intent(Intent.ACTION_VIEW, contentUri);
        videoIntent.setDataAndType(contentUri, "video/*");
        videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(videoIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int taskIdToStop = intent.getIntExtra("bd_stop_task_id", -1);

        if( taskIdToStop < 0  || taskIdToStop >= videoDownloaderArrayList.size()) return;

        VideoDownloader videoDownloader = videoDownloaderArrayList.get(taskIdToStop);

        if( null != videoDownloader ) {
            // Unlike cancel, the task is not stopped; only its notification is removed before its
            // slot is emptied.
            videoDownloader.cancelNotify();
            videoDownloaderArrayList.set(taskIdToStop, null);
            if( Collections.frequency(videoDownloaderArrayList, null) == videoDownloaderArrayList.size() ) {
                stopSelf();
            }
        }
    }

    protected void startDownload(final String urlToDownload, final String videoURLOutputDirectory, final String videoURLOutputFileName,
                                 final String vURLFileType, String referer, String cookies)
    {
        // Empty strings are rejected here; null ones must already be filtered, as prepareDownload
        // does, or equals would throw.
        if( urlToDownload.equals("") || videoURLOutputDirectory.equals("") || videoURLOutputFileName.equals("") || vURLFileType.equals("") ) return;

        VideoDownloader videoDownloader;

        // Picks the downloader by type: m3u8 and m4s get their own classes, mpd and yt both fall
        // to VideoDownloaderMPD, and any other type, for example mp4, uses the plain
        // VideoDownloader.
        if( vURLFileType.equals("m3u8") || vURLFileType.equals("m4s") || vURLFileType.equals("mpd") || vURLFileType.equals("yt") ) {
            if (vURLFileType.equals("m3u8"))
            {
                videoDownloader = new VideoDownloaderM3U8( this, null, videoURLOutputDirectory, videoURLOutputFileName);
            }
            else if (vURLFileType.equals("m4s"))
            {
                videoDownloader = new VideoDownloaderM4S( this, null, videoURLOutputDirectory, videoURLOutputFileName);
            }
            else
            {
                videoDownloader = new VideoDownloaderMPD( this, null, videoURLOutputDirectory, videoURLOutputFileName);
            }
        } else{
            videoDownloader = new VideoDownloader( this, null, videoURLOutputDirectory, videoURLOutputFileName);
        }

        if( videoDownloaderArrayList.add(videoDownloader) )
        {
            // Let's set the variables needed to use inside async task
            int idx = videoDownloaderArrayList.indexOf(videoDownloader);

            videoDownloaderArrayList.get(idx).setTaskID( idx );

            videoDownloaderArrayList.get(idx).setRequestReferer(referer);
            videoDownloaderArrayList.get(idx).setRequestCookies(cookies);

            videoDownloaderArrayList.get(idx).setDownloadService(this);

            videoDownloaderArrayList.get(idx).setUrlToDownload(urlToDownload);

            videoDownloaderArrayList.get(idx).setDownloadCompleteListener(new VideoDownloader.DownloadCompleteListener() {
                @Override
                public void onDownloadComplete() {
                    // String constants are interned, so any code that locks on "vu_videoscount"
                    // shares this lock with the counter update.
                    synchronized (VideosUnit.VU_VIDEOSCOUNT_KEY) {
                        // Adds one to the stored video count and sends the new total under the
                        // same lock, so two tasks finishing together cannot interleave the update
                        // and the message.
                        int videosCount = VideosUnit.incVUC(DownloadService.this, 1);
                        VideosUnit.sendVUCMessage(DownloadService.this, VideosUnit.VU_VIDEOSCOUNT_KEY, videosCount);
                    }
                }
            });

            videoDownloaderArrayList.get(idx).setDownloadProgressListener(new VideoDownloader.DownloadProgressListener() {
                @Override
                public void onProgressUpdate(int progress_id, String videoFile, int progress) {
                    // Forwards the file name and percentage; the progress_id argument is not
                    // passed on.
                    VideosUnit.sendVUCProgressMessage(DownloadService.this, VideosUnit.VU_DOWNLOADPROGRESS_KEY, videoFile, progress);
                }
            });

            // Starts the download only after all the setters above, so the id, headers, service
            // and listeners are in place first.
            videoDownloaderArrayList.get(idx).execute(urlToDownload);
        }
    }

    public void onFirstRun(int NOTI_ID, Notification notification) {
        // Only records that foreground mode was entered; the id and notification are not used
        // here.
        isRunInForeground = true;
    }
}
