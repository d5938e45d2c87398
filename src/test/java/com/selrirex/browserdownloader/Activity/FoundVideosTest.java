/*
 * Exercises the found-videos flow of the browser. Video URLs reported through the tab's JavaScript
 * interface set the count on the download button. A tap in the dialog list becomes a
 * download-service start intent, and progress broadcasts redraw the open list. The first row opens
 * the video manager, whose grid lists saved downloads, opens them with a view intent and reloads
 * on a count broadcast. A last test checks how output file names are built for each video type.
 */
package com.selrirex.browserdownloader.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils.VideoURLItem;
import com.selrirex.browserdownloader.Browser.BDJavaScriptInterface;
import com.selrirex.browserdownloader.Database.RecordAction;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Service.DownloadService;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.Unit.VideosUnit;
import com.selrirex.browserdownloader.View.BDRelativeLayout;
import com.selrirex.browserdownloader.View.BDWebView;
import com.selrirex.browserdownloader.View.GridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FoundVideosTest {

    /**
     * The download button opens an alert dialog. Its list is found by searching the decor view of
     * the latest dialog, so the list must belong to the newest dialog shown.
     */
    static ListView openVideosList(BrowserActivity activity) {
        activity.findViewById(R.id.main_download_btn).performClick();
        return TestSupport.findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    /**
     * Matches by prefix, so the event name may be followed by more text in the log line. Returns
     * false when no line under that tag starts with it.
     */
    static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(event)) return true;
        }
        return false;
    }

    @Test
    public void theButtonCountsTheTabsVideosAndTappingOneStartsItsDownload() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BDWebView tab = (BDWebView) activity.getCurrentAlbumController();
        tab.loadUrl("http://page.test/watch");
        // The folder is set before the tap, so the start intent's downloadPath carries it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sp_videodirectory", "/sdcard/Movies/mine").commit();
        Button button = activity.findViewById(R.id.main_download_btn);
        // The interface registered as "BDJSI" is the object that page scripts call. Calling it
        // directly reports URLs without running a page script.
        BDJavaScriptInterface bdjsi = (BDJavaScriptInterface) shadowOf(tab).getJavascriptInterface("BDJSI");
        String playlist;
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The mp4 body is 210,000 zero bytes served as video/mp4. The playlist has one
            // 10-second segment and an end tag.
            server.serve("/a.mp4", 200, "video/mp4", new byte[210_000])
                    .serve("/v/index.m3u8", "application/x-mpegurl", "#EXTM3U\n#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST\n");
            playlist = server.url("/v/index.m3u8");
            bdjsi.notifyVideoURLFound(server.url("/a.mp4"), "video/mp4");
            bdjsi.notifyVideoURLFound(playlist, "application/x-mpegurl");
            // Two reported URLs make the button read "2". The server closes after this block, so
            // later steps use only what the activity recorded.
            TestSupport.waitFor(() -> button.getText().toString().equals("2"));
        }

        ListView list = openVideosList(activity);
        assertTrue(logged("btn_download"));
        // Four rows for two videos. Row 0 is the video manager entry, as the next test shows, so
        // the videos are not at the top of the list.
        assertEquals(4, list.getAdapter().getCount());
        // The two videos may come in either order, so item 2 is checked: if it is the m3u8, row 2
        // is tapped, otherwise row 3.
        int row = ((VideoURLItem) list.getAdapter().getItem(2)).getVideoFileType().equals("m3u8") ? 2 : 3;
        list.performItemClick(list.getChildAt(row), row, row);

        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.DS_START_DOWNLOAD, start.getAction());
        assertEquals(playlist, start.getStringExtra("videoURL"));
        assertEquals("/sdcard/Movies/mine", start.getStringExtra("downloadPath"));
        // The output name is the playlist file "index.m3u8" with .mp4 in place of its extension.
        // The referer is the page the tab loaded.
        assertEquals("index.mp4", start.getStringExtra("videoOutFileName"));
        assertEquals("m3u8", start.getStringExtra("fileType"));
        assertEquals("http://page.test/watch", start.getStringExtra("requestReferer"));

        // The service's progress reaches the open list.
        VideosUnit.sendVUCProgressMessage(activity, VideosUnit.VU_DOWNLOADPROGRESS_KEY, playlist, 40);
        TestSupport.waitFor(() -> true);
        shadowOf(list).populateItems();
        assertEquals("40", ((TextView) list.getChildAt(row).findViewById(R.id.tvDownloadProgress)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.ivDownloadProgress).getVisibility());
        // That row, reused for the video manager entry, shows its icon and no progress.
        View reused = list.getAdapter().getView(0, list.getChildAt(row), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.ivVideoURL).getVisibility());
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.tvDownloadProgress).getVisibility());
    }

    @Test
    public void theVideoManagerListsDownloadsAndOpensThem() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        RecordAction action = new RecordAction(activity);
        action.open(true);
        // A grid item with thumbnail "1.png" is stored, and a 4x4 bitmap is written under that
        // name for the grid to show.
        action.addGridItem(new GridItem("first.mp4", "content://media/external/downloads/1", "1.png", 0));
        BrowserUnit.bitmap2File(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "1.png");

        ListView list = openVideosList(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(logged("btn_videomanager"));
        // After the tap, the current album controller is the video manager layout, not a web view.
        BDRelativeLayout manager = (BDRelativeLayout) activity.getCurrentAlbumController();
        GridView grid = manager.findViewById(R.id.video_manager_grid);
        shadowOf(grid).populateItems();
        assertEquals("first.mp4", ((TextView) grid.getChildAt(0).findViewById(R.id.grid_item_title)).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://media/external/downloads/1"), view.getData());
        assertEquals("video/*", view.getType());

        // A finished download's broadcast shows it in the open video manager.
        action.addGridItem(new GridItem("second.mp4", "content://media/external/downloads/2", "2.png", 1));
        action.close();
        // The count broadcast with 2 makes the open grid reload, and it then shows the second
        // saved item.
        VideosUnit.sendVUCMessage(activity, VideosUnit.VU_VIDEOSCOUNT_KEY, 2);
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 2);
    }

    @Test
    public void outFileNamesFollowTheVideosType() {
        // For m4s the title is used: "My clip!" loses its space and mark to give "Myclip". An mpd
        // title made only of marks gives "untitled". For m3u8 and mp4 the last URL path segment is
        // used without its query or extension, so "index.m3u8?t=1" gives index and "get.php" gives
        // get.
        assertEquals("Myclip.mp4", BrowserActivity.getOutFileName(new VideoURLItem("http://a.test/v/master.json", "My clip!", 0, "m4s", null)));
        assertEquals("untitled.mp4", BrowserActivity.getOutFileName(new VideoURLItem("http://a.test/d.mpd", "???", 0, "mpd", null)));
        assertEquals("index.mp4", BrowserActivity.getOutFileName(new VideoURLItem("http://a.test/index.m3u8?t=1", "T", 0, "m3u8", null)));
        assertEquals("get.mp4", BrowserActivity.getOutFileName(new VideoURLItem("http://a.test/get.php", "T", 0, "mp4", null)));
    }
}
