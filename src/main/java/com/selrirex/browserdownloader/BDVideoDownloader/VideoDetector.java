/*
 * Collects downloadable video addresses that a browser tab runs into and keeps a separate list of
 * them for each tab. Callers post URLs with sendURLToProcess. A handler on this HandlerThread's
 * looper drops unwanted addresses and passes the rest to a fixed thread pool. There, items that
 * arrive with a content type are used as they are, and the others are first probed over HTTP for
 * type and length. internalInterceptedURL then routes each URL by file type to the MP4, HLS, m4s
 * or known-site handlers, which grab a thumbnail frame and add an entry to mapURLsList under
 * lockURLs, posting the tab's new count to the UI handler.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.selrirex.browserdownloader.BDTubesVideo.BDKTURLFetcher;
import com.selrirex.browserdownloader.BDTubesVideo.BDKTURLFetcherResponse;
import com.selrirex.browserdownloader.BDTubesVideo.BDKnownTube_OKRU;
import com.selrirex.browserdownloader.BDTubesVideo.BDKnownTubes;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils.VideoURLItem;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils.VideoURLSimpleItem;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.TrackData;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * One instance is shared through getInstance. It must be started before sendURLToProcess accepts
 * anything, because the posting handler is only built once the looper is prepared.
 */
public class VideoDetector extends HandlerThread {

    private static final String TAG = "VideoDetector";

    /**
     * Pool size used only when availableProcessors reports zero or less.
     */
    private static final int MIN_THREADS_COUNT = 8;
    /**
     * Pool threads per processor. With 4 cores the pool gets 4 * 8 = 32 threads.
     */
    private static final int MAX_THREADS_MULTIPLER = 8;
    /**
     * Java thread priority on the 1 to 10 scale, so it sits above NORM_PRIORITY (5).
     */
    private static final int EXECUTOR_THREAD_PRIORITY = 8;
    /**
     * Size threshold in bytes for progressive files. processMP4 drops anything under 200,000
     * bytes, such as short clips or error bodies.
     */
    private static final int MIN_MP4_SIZE = 200*1000;

    /**
     * Matched with endsWith against the lowercased URL after isNeedToCheck has removed its query.
     */
    private static final String [] skippedURLExtension = {".js",".png",".jpg",".gif",".bmp",".svg",".ico",".swf",".css"};
    /**
     * Matched as a substring anywhere in the normalized URL, so a path that contains it is skipped
     * too.
     */
    private static final String [] skippedURLParts     = {"google.com"};

    /**
     * lockURLs guards mapURLsList and the lists stored in it. lockThumb lets only one frame
     * extraction run at a time across all pool threads.
     */
    private final Object lockURLs   = new Object();
    private final Object lockThumb  = new Object();
    private BackgroundPool backgroundPool;

    /**
     * Both handlers are static, so a newer instance overwrites them. mThreadHandler stays null
     * until the looper is prepared, and until then sendURLToProcess drops URLs without any notice.
     */
    private static Handler mUIHandler    = null;
    private static Handler mThreadHandler = null;

    private static final int VDT_PROCESS_URL        = 101;
    /**
     * Public so the UI handler can match it. msg.obj carries the count as an Integer.
     */
    public  static final int VDT_UPDATE_VIDEOSCOUNT = 121;

    private static VideoDetector _instance = null;

    /**
     * Held weakly so the activity is not kept alive. getInstance compares it with the caller's
     * activity.
     */
    private WeakReference<Context> mainContext;
    /**
     * Keyed by the caller's tab hash. Each list holds unique video URLs in the order they were
     * found.
     */
    protected HashMap<Integer, ArrayList<VideoURLItem>> mapURLsList;

    private VideoDetector(){
        super(TAG);
    }

    /**
     * The thread is not started here, and the static UI handler is replaced for every instance
     * created.
     */
    private VideoDetector(Context appContext, Handler mainHandler){
        super(TAG);
        mUIHandler  = mainHandler;
        mainContext = new WeakReference<Context>(appContext);
        mapURLsList = new HashMap<Integer,ArrayList<VideoURLItem>>();

        backgroundPool = new BackgroundPool();
    }

    private static final class ProcessPriorityThreadFactory implements ThreadFactory {
        private final int threadPriority;

        public ProcessPriorityThreadFactory(int threadPriority) {
            this.threadPriority = threadPriority;
        }

        /**
         * Each pool thread gets the fixed priority before the executor starts it.
         */
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(threadPriority);
            return thread;
        }
    }

    protected static class BackgroundPool {
        private final ExecutorService mService;

        public BackgroundPool() {
            int numProcessors = Runtime.getRuntime().availableProcessors();
            // The thread count is worked out once per pool and never changes afterwards.
            int numThreads = numProcessors > 0 ?
                    numProcessors * MAX_THREADS_MULTIPLER : MIN_THREADS_COUNT;
            mService = Executors.newFixedThreadPool(numThreads,
                    new ProcessPriorityThreadFactory(EXECUTOR_THREAD_PRIORITY));
        }

        /**
         * Runs the command on a pool thread. The returned Future is the only way to see its
         * outcome.
         */
        public Future<?> execute(Runnable command) {
            return mService.submit(command);
        }

        public <T> Future<T> submit(Callable<T> task) {
            return mService.submit(task);
        }

    }

    /**
     * A new instance is built when none exists, or when the stored activity is still alive but
     * differs from mainActivity. In that case the old looper is quit and the old pool shut down:
     * tasks already queued still run, and new ones are refused. If the stored activity has already
     * been collected, the old instance is returned unchanged, along with its old UI handler. A
     * replacement instance needs start() before it does anything.
     */
    public static synchronized VideoDetector getInstance(Activity mainActivity, Handler mainHandler) {

        if (_instance == null) {
            _instance = new VideoDetector(mainActivity, mainHandler);
        } else if(_instance.mainContext.get() != null && _instance.mainContext.get() != mainActivity)
        {
            Log.e(TAG, "Singleton Instance\'s Context changed !!!!!");
            _instance.quit();
            _instance.backgroundPool.mService.shutdown();
            _instance = new VideoDetector(mainActivity, mainHandler);
        }
        return _instance;
    }

    @Override
    public synchronized void start(){
        // Guards against starting twice. getLooper blocks until the thread's looper exists.
        if(!isAlive()) {
            super.start();
            super.getLooper();
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();

        // Only the cheap URL filter runs on this looper. Network and decoding work goes to the
        // pool so that one slow URL does not hold up the queue. Messages with any other code are
        // ignored.
        mThreadHandler = new Handler(this.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == VDT_PROCESS_URL) {
                    final ProcessItem processItem = (ProcessItem) msg.obj;
                    Log.d(TAG,"Got a request to process Video URL "+processItem.url);
                    if(!isNeedToCheck(processItem.url)){
                        Log.d(TAG,"skip URL "+processItem.url);
                    } else {
                        backgroundPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                preprocessURL(processItem);
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * The item is built on the caller's thread. Null or empty URLs, and every call made before the
     * looper is ready, are dropped.
     */
    public void sendURLToProcess(int hashKey, String url, String contentType, boolean isFromBDJSI, boolean isPageFinished, String pageURL, String pageTitle){
        if(mThreadHandler != null  && !TextUtils.isEmpty(url)) {
            ProcessItem item = new ProcessItem(hashKey,url,contentType,isFromBDJSI,isPageFinished, pageURL, pageTitle);
            mThreadHandler.sendMessage(mThreadHandler.obtainMessage(VDT_PROCESS_URL, item));
            Log.d(TAG,"sendURLToProcess=" + url);
        }
    }

    /**
     * Returns "" for an empty pageURL or when CookieManager throws. CookieManager.getCookie may
     * itself return null when no cookies are stored, so callers test the result with
     * TextUtils.isEmpty.
     */
    private String getPageCookies(String pageURL) {
        String pageCookies = "";
        CookieManager cm = CookieManager.getInstance();
        try {
            if (cm != null) {
                if (!TextUtils.isEmpty(pageURL)) {
                    pageCookies = cm.getCookie(pageURL);
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return pageCookies;
    }


    /**
     * Posts to the UI thread, with the count boxed into msg.obj.
     */
    protected void updateVideosCount(int count){
        if( mUIHandler != null){
            mUIHandler.obtainMessage(VDT_UPDATE_VIDEOSCOUNT, count).sendToTarget();
        }
    }

    public ArrayList<VideoURLItem> getDownloadItemsForTab(int hash_key){
        // The list is read under lockURLs, and a copy is returned, since pool threads add to it. An
        // unknown tab gets a new empty list that is not stored.
        synchronized(lockURLs) {
            if(mapURLsList.containsKey(hash_key)){
                return new ArrayList<VideoURLItem>(mapURLsList.get(hash_key));
            }
        }
        return new ArrayList<VideoURLItem>();
    }

    /**
     * The count sent is always 0, whichever tab was cleared, so the UI is expected to be showing
     * this tab.
     */
    public void clearURLList(int hash_key) {
        synchronized(lockURLs) {
            mapURLsList.remove(hash_key);
        }
        updateVideosCount(0);
    }

    protected boolean listContainsURL(int hash_key, String url) {
        boolean retValue = false;
        synchronized(lockURLs) {
            ArrayList<VideoURLItem> mList = mapURLsList.get(hash_key);
            if(mList != null) {
                retValue = VideoDownloaderUtils.listContainsURL(mList, url);
            }
        }
        return retValue;
    }

    /**
     * Updates every entry whose URL matches and whose progress differs. It returns true only if at
     * least one entry changed, and false for an unknown tab or when the value is unchanged.
     */
    public boolean updateDownloadProgress(int hash_key, String videoURL, int newProgress) {
        boolean isChanged = false;
        synchronized(lockURLs) {
            ArrayList<VideoURLItem> mList = mapURLsList.get(hash_key);
            if(mList == null) {
                return isChanged;
            }
            for (VideoURLItem curURL : mList) {
                if (TextUtils.equals(curURL.getVideoURL(), videoURL) && curURL.getDownloadProgress() != newProgress) {
                    curURL.setDownloadProgress(newProgress);
                    isChanged = true;
                }
            }
            if(isChanged) {
                mapURLsList.put(hash_key,mList);
            }
        }
        return isChanged;
    }

    /**
     * Sends the video URL itself as the Referer and returns a frame chosen by the retriever. The
     * result can be null when no frame is decoded. Failures are rethrown as a plain Throwable, and
     * the retriever is released in every case.
     */
    private Bitmap retriveVideoFrameFromVideo(String videoPath) throws Throwable
    {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Referer", videoPath);
            mediaMetadataRetriever.setDataSource(videoPath, headers);
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.getMessage());
        }
        finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Runs under lockThumb so that only one retriever works at a time. Any error is printed and
     * gives a null thumbnail instead of stopping the caller.
     */
    private Bitmap getThumbFromURL(String videoURL){
        Bitmap bmThumbnail = null;
        try {
            synchronized (lockThumb) {
                bmThumbnail = retriveVideoFrameFromVideo(videoURL);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return bmThumbnail;
    }

    /**
     * The list is created on first use but only stored once a URL is actually added. A duplicate
     * URL keeps the first entry. The count is posted on every call, duplicates included, while
     * lockURLs is still held.
     */
    private void addURLToListEX(int hash_key, String videoURL, long videoSize, String videoFileType,String videoTitle, Bitmap videoThumbnail){
        synchronized(lockURLs) {
            ArrayList<VideoURLItem> mList = mapURLsList.get(hash_key);
            if(mList == null) {
                mList = new ArrayList<VideoURLItem>();
            }
            if (!VideoDownloaderUtils.listContainsURL(mList, videoURL)) {

                mList.add(new VideoURLItem(videoURL,videoTitle, videoSize, videoFileType, videoThumbnail));
                mapURLsList.put(hash_key,mList);
            }
            updateVideosCount(mList.size());
        }
    }

    /**
     * Downloads the playlist, parses it leniently as a media playlist and takes a thumbnail from
     * one of its segments. The entry is added whatever happens. A non-200 response, a parse error
     * or any other failure just leaves the thumbnail null.
     */
    private void addURLToListM3U8(int hash_key, String videoURL, long videoSize, String videoFileType, String videoTitle) {

        Bitmap bmThumbnail = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(videoURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Referer", videoURL);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                try {
                    PlaylistParser parser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT);
                    List<TrackData> tracks = parser.parse().getMediaPlaylist().getTracks();
                    if(tracks.size() > 0) {
                        String basePath = videoURL.substring(0, videoURL.lastIndexOf("/"));
                        if(!basePath.endsWith("/")){
                            basePath = basePath + "/";
                        }
                        int startIndex =  0;
                        // Skips the first segments when possible. With 10 tracks it uses
                        // tracks.get(2); with 1 or 2 tracks it uses tracks.get(0).
                        if(tracks.size() > 2)
                        {
                            startIndex =  2;
                        }
                        TrackData trackData = tracks.get(startIndex);

                        String trackURL = trackData.getUri();
                        if(!trackURL.contains(basePath) && !trackURL.startsWith("/")
                                && !trackURL.startsWith("http://") && !trackURL.startsWith("https://")){
                            trackURL = basePath + trackURL;
                        }

                        if(trackURL.startsWith("/"))
                        {
                            URI baseURI = new URI(basePath);
                            String domain = baseURI.getScheme() + "://" + baseURI.getAuthority();
                            trackURL = domain + trackURL;
                        }

                        bmThumbnail = getThumbFromURL(trackURL);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                finally {
                    if (inputStream != null){
                        try { inputStream.close(); } catch(IOException ex){}
                    }
                    if (urlConnection != null){
                        urlConnection.disconnect();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        addURLToListEX(hash_key,videoURL,videoSize,videoFileType,videoTitle,bmThumbnail);
    }

    /**
     * URLs containing any of the four listed host fragments are dropped. Only the "mp4" and "m3u8"
     * types reach the list; any other type passed in, such as "m4s", is ignored here.
     */
    private void addURLToList(int hash_key,String videoURL, long videoSize, String videoFileType, String videoTitle) {
        if(!videoURL.contains("adtng.com") && !videoURL.contains("tsyndicate.com")
           && !videoURL.contains("bngprl.com") && !videoURL.contains("afcdn.net")
        )
        {
            if(videoFileType.equals("mp4")) {
                Bitmap bitmap = getThumbFromURL(videoURL);
                addURLToListEX(hash_key,videoURL,videoSize,videoFileType,videoTitle,bitmap);
            } else if(videoFileType.equals("m3u8")){
                addURLToListM3U8(hash_key,videoURL,videoSize,videoFileType,videoTitle);
            }
        }
    }

    /**
     * A header length of at least 200,000 bytes is accepted directly. Otherwise a second size
     * request is made, so a missing header (-1) or a script item (0) still gets checked. Example:
     * a header of 150,000 leads to a lookup, and the URL is kept only if the lookup returns
     * 200,000 or more.
     */
    protected void processMP4(int hash_key,String answerURL, String pageCookies, String videoFileType, String pageURL, String pageTitle, long contentLength){
        if(contentLength >= MIN_MP4_SIZE) {
            addURLToList(hash_key,answerURL, contentLength, videoFileType, pageTitle);
        } else {
            long videoSize = VideoDownloaderUtils.getHTTPFileSize(answerURL, pageURL, pageCookies);
            if(videoSize >= MIN_MP4_SIZE) {
                addURLToList(hash_key, answerURL, videoSize, videoFileType, pageTitle);
            }
        }
    }

    /**
     * If the checker accepts the URL, it is added whole with size 0. Otherwise it is treated as a
     * master playlist: each mp4 part is sized and added, and other parts are added only when their
     * URLs are absolute http(s).
     */
    protected void processM3U8(int hash_key, String answerURL, String pageCookies, String videoFileType, String pageURL, String pageTitle) {
        if(VideoM3U8Checker.checkM3U8Url(answerURL)){
            addURLToList(hash_key, answerURL, 0, videoFileType, pageTitle);
        } else {
            ArrayList<VideoURLSimpleItem> m3u8URLs = VideoM3U8MasterPLParser.getM3U8Parts(answerURL);
            for (VideoURLSimpleItem curItem : m3u8URLs) {
                String partURL = curItem.getVideoURL();
                String partFileType = curItem.getVideoFileType();
                if (partFileType.equals("mp4")) {
                    // Update for subtitles
                    long partSize = VideoDownloaderUtils.getHTTPFileSize(partURL, pageURL, pageCookies);
                    addURLToList(hash_key, partURL, partSize, partFileType, pageTitle);
                } else if(partURL.startsWith("http://") || partURL.startsWith("https://")){
                    addURLToList(hash_key, partURL, 0, partFileType, pageTitle);
                }
            }
        }
    }

    protected void processM4S(int hash_key, String answerURL, String videoFileType, String pageTitle) {
        if(VideoM4SChecker.checkM4SUrl(answerURL)) {
            addURLToList(hash_key, answerURL, 0, videoFileType, pageTitle);
        }
    }

    /**
     * Hands URLs from recognized sites to a fetcher that finds the real video addresses. If no
     * cookies came in, the page URL's cookies are used instead.
     */
    protected void processKnownTubes(final int hash_key, final String answerURL, final String pageCookies, final String videoFileType, final String pageURL, final String pageTitle){

        String knownTubeHost = BDKnownTubes.getKnownTubeFromURL(answerURL);
        if(!knownTubeHost.equals(BDKnownTubes.KT_UNKNOWN)){
            String foundCookies = pageCookies;
            if(TextUtils.isEmpty(foundCookies)) {
                foundCookies = getPageCookies(pageURL);
            }

            final String finalCookies = foundCookies;

            BDKTURLFetcher urlFetcher = null;
            // Only KT_OKRU builds a fetcher. KT_INSTAGRAM, KT_FB and every other host leave it
            // null, and the method returns at the check below.
            switch (knownTubeHost){
                case BDKnownTubes.KT_OKRU:
                    urlFetcher = new BDKnownTube_OKRU(answerURL,null);
                    break;
                case BDKnownTubes.KT_INSTAGRAM:
                case BDKnownTubes.KT_FB:
                default:
                    break;
            }
            if(urlFetcher == null){
                return;
            }
            // For each found URL not already in the tab, mp4 results are sized with the page
            // cookies and any other type is added with size 0.
            urlFetcher.setOnFetchURLs(new BDKTURLFetcherResponse() {
                @Override
                public void onFetchURLs(ArrayList<VideoURLSimpleItem> foundURLs) {
                    long fileSize  = 0L;
                    String curURL ;
                    for (VideoURLSimpleItem curItem: foundURLs ) {
                        curURL = curItem.getVideoURL();
                        if(!listContainsURL(hash_key,curURL)){
                            String curFileType = curItem.getVideoFileType();
                            if(curFileType.equals("mp4"))
                            {
                                fileSize = VideoDownloaderUtils.getHTTPFileSize(curURL, pageURL, finalCookies);
                                addURLToList(hash_key, curURL, fileSize, curFileType, pageTitle);
                            } else {
                                addURLToList(hash_key, curURL, 0, curFileType, pageTitle);
                            }
                        }
                    }
                }
            });
            urlFetcher.processURL();
        }
    }

    /**
     * Carries one request from the caller through the handler into a pool thread. cookies,
     * fileSize and, for probed URLs, contentType are filled in later by preprocessURL and
     * processURLFromBDWVC.
     */
    protected static class ProcessItem {
        public int      hash_key = 0;
        public String   url = "";
        public String   contentType="";
        public boolean  isFromBDJSI=false;
        public boolean  isPageFinished = false;
        public String   pageURL = "";
        public String pageTitle = "";
        public long fileSize = 0;
        public String cookies = "";
        public ProcessItem(int hash_key, String url,String contentType, boolean isFromBDJSI, boolean  isPageFinished, String pageURL, String pageTitle){
            this.hash_key       = hash_key;
            this.url            = url;
            this.contentType    = contentType;
            this.isFromBDJSI    = isFromBDJSI;
            this.isPageFinished = isPageFinished;
            this.pageURL        = pageURL;
            this.pageTitle      = pageTitle;
        }
    }


    /**
     * Classifies an intercepted URL and sends it to the handler for its type. URLs that are
     * invalid, already listed, or of type mpd or yt still reach processKnownTubes at the end. The
     * early returns skip it only for progressive, m3u8, m4s and disabled URLs.
     */
    protected void internalInterceptedURL(ProcessItem processItem){
        int hash_key            = processItem.hash_key;
        String answerURL        = processItem.url;
        String contentType      = processItem.contentType;
        boolean isPageFinished  = processItem.isPageFinished;
        boolean isFromBDJSI     = processItem.isFromBDJSI;
        String pageURL          = processItem.pageURL;
        String pageTitle        = processItem.pageTitle;
        long contentLength      = processItem.fileSize;
        String pageCookies      = processItem.cookies;
        // These addresses are accepted only after the page has finished loading. Byte-range pieces
        // are dropped, and a new address clears the tab first, so the tab keeps only the latest
        // such video.
        if(answerURL.contains("fbcdn.net/v/")){
            Log.d(TAG,"fbcdn = " + answerURL);
            if(answerURL.contains("bytestart=") || answerURL.contains("byteend=")) {
                return;
            }
            if(!isPageFinished) {
                return;
            }
            if(listContainsURL(hash_key, answerURL)){
                return;
            }
            clearURLList(hash_key);
        }

        // The type is worked out from the URL, the content type and the item's source.
        String videoFileType = VideoDownloaderUtils.getVideoFileType(answerURL, contentType,isFromBDJSI);
        if(VideoDownloaderUtils.isValidVideoURL(videoFileType)){
            if(!listContainsURL(hash_key,answerURL)) {

                Log.d(TAG,"interceptedURL = " + answerURL);

                String foundCookies = pageCookies;
                if(TextUtils.isEmpty(foundCookies)) {
                    foundCookies = getPageCookies(answerURL);
                }
                if(VideoDownloaderUtils.isDisabledURLParts(answerURL)) {
                    Log.d(TAG,"interceptedDisabledURL = " + answerURL);
                    return;
                }
                // Any valid type other than the four stream types is treated as a progressive
                // file, for example "mp4".
                if(!videoFileType.equals("m3u8") && !videoFileType.equals("m4s")
                   && !videoFileType.equals("mpd") && !videoFileType.equals("yt")){
                    processMP4(hash_key,answerURL, foundCookies, videoFileType, pageURL, pageTitle, contentLength);
                    return;
                } else {
                    if(videoFileType.equals("m3u8")) {
                        processM3U8(hash_key,answerURL, foundCookies, videoFileType, pageURL, pageTitle);
                        return;
                    } else if(videoFileType.equals("m4s")){
                        processM4S(hash_key,answerURL,videoFileType,pageTitle);
                        return;
                    } else {
                        // mpd and yt fall through without returning, so processKnownTubes also
                        // runs for them.
                        addURLToList(hash_key, answerURL, contentLength,videoFileType, pageTitle);
                    }
                }
            }
        }
        // This still receives the item's own cookies, not the fallback found above.
        processKnownTubes(hash_key,answerURL,pageCookies,videoFileType,pageURL,pageTitle);
    }

    /**
     * Protected, so a subclass can override it. Both routes in preprocessURL end here.
     */
    protected void interceptedURL(ProcessItem processItem){
        internalInterceptedURL(processItem);
    }

    protected boolean isNeedToCheck(String url){

        boolean is_valid = true;
        try {

            URI uri = new URI(url);
            URI newUri = new URI(
                    uri.getScheme(),
                    uri.getAuthority(),
                    uri.getPath(),
                    null, // Ignore the query part of the input url
                    uri.getFragment());
            String normalizedURL = newUri.toString().toLowerCase();
            for(String skippedPart: skippedURLParts){
                if(normalizedURL.contains(skippedPart)){
                    return false;
                }
            }
            for(String skippedExtension: skippedURLExtension){
                if(normalizedURL.endsWith(skippedExtension)){
                    return false;
                }
            }
        } catch (Exception ex) {
            is_valid = false;
        }
        return is_valid;
    }

    // Get URL type by connect to URL and read content-type
    protected void processURLFromBDWVC(ProcessItem processItem){

        // The URL is filtered again here, though the looper handler already filtered it before
        // queuing.
        String urlAnswer = processItem.url;

        if(!isNeedToCheck(urlAnswer)) {
            return;
        }

        long fileSize = 0;
        String headerContentType  = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlAnswer);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The request carries a fixed desktop User-Agent, plus the page as Referer and the
            // cookies when those are set.
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
            if(!TextUtils.isEmpty(processItem.pageURL)) {
                urlConnection.setRequestProperty("Referer", processItem.pageURL);
            }
            if(!TextUtils.isEmpty(processItem.cookies)){
                urlConnection.setRequestProperty("Cookie",processItem.cookies);
            }
            // Short timeouts, 1 s to connect and 2 s to read, keep pool threads from being held. A
            // timeout lands in the empty catch, so the URL is silently ignored.
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(2000);
            urlConnection.connect();

            headerContentType = urlConnection.getContentType();
            // getContentLength gives -1 when the header is missing or too large for an int, and
            // processMP4 then asks for the size separately.
            fileSize = urlConnection.getContentLength();
            // Only the headers are needed. The body is closed unread.
            try{urlConnection.getInputStream().close();}catch(Exception e){}
            urlConnection.disconnect();
            // Already closed, nothing left for the cleanup below
            urlConnection = null;
            if(headerContentType == null){
                headerContentType = "";
            }
            headerContentType = headerContentType.toLowerCase();
            boolean bNeedSkip = false;
            // The file name is guessed from the URL alone. A name ending in "m4s" marks the URL to
            // be skipped.
            String fileName = URLUtil.guessFileName(urlAnswer,null,null).toLowerCase();
            if(fileName.endsWith("m4s")){
                bNeedSkip = true;
            }
            // Host-specific rules: session playlists from one stream host are skipped, and that
            // host's master playlists are forced to the HLS type.
            if(urlAnswer.contains("strm.yandex.ru") && urlAnswer.contains("m3u8?sid=")) {
                bNeedSkip = true;
            }
            if(urlAnswer.contains("strm.yandex.ru") && urlAnswer.contains("master.m3u8")) {
                headerContentType = "application/x-mpegurl";
            }
            // One CDN labels its video playlists as audio/x-mpegurl. They are relabeled as HLS so
            // they are not lost.
            if(urlAnswer.contains("cdn.mcstatic.com/videos")
               && urlAnswer.contains(".m3u8") && headerContentType.equals("audio/x-mpegurl")) {
                headerContentType = "application/x-mpegurl";
            }
            // HTML responses are passed on as well, where they can still reach processKnownTubes.
            if (VideoDownloaderUtils.isValidVideoLink(headerContentType) || headerContentType.contains("text/html")) {
                if(!bNeedSkip) {
                    processItem.contentType = headerContentType;
                    processItem.fileSize = fileSize;
                    interceptedURL(processItem);
                }
            }
        } catch (Exception e) {
        }

        finally {
            // This runs only when an exception came before the connection was set to null above.
            if (urlConnection != null) {
                try { urlConnection.getInputStream().close(); } catch(Exception ex){}
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Runs on a pool thread. Items from BDJSI already carry a content type and skip the HTTP
     * probe; all other items are probed by processURLFromBDWVC first.
     */
    protected void preprocessURL(final ProcessItem processItem) {

        Log.d(TAG,"preprocessURL=" + processItem.url + " contentType=" + processItem.contentType + " isFromBDJSI=" + processItem.isFromBDJSI);

        // Cookies are always re-read here, for the resource's own address, replacing any value
        // already in the item. The page's cookies are not sent to other hosts.
        processItem.cookies = getPageCookies(processItem.url);


        if(processItem.isFromBDJSI){
            interceptedURL(processItem);
        } else {

            processURLFromBDWVC(processItem);
        }
    }
}
