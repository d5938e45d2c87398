/*
 * Robolectric tests that feed URLs to the video detector and check which ones end up in a tab's
 * list of downloadable items. Each test gets a detector for a fresh activity, starts it, and
 * serves media from a local server. The detector works in the background, so the assertions poll
 * with waitFor. The first test also checks the count message sent to a UI handler, and that
 * getting a detector for a new activity shuts down the old detector's pool. The second test covers
 * master playlists and playlists the parser rejects.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.selrirex.browserdownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

@RunWith(RobolectricTestRunner.class)
public class VideoDetectorTest {
    /**
     * A minimal HLS media playlist with two ten-second segments, closed by EXT-X-ENDLIST; it is
     * also served as the variant under a master playlist.
     */
    static final String MEDIA_PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    @Test
    public void sortsServedUrlsIntoTheTabsList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> counts = new ArrayList<>();
        Handler ui = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Only count-update messages are kept, and msg.obj carries the count.
                if (msg.what == VideoDetector.VDT_UPDATE_VIDEOSCOUNT) counts.add(msg.obj);
            }
        };
        VideoDetector detector = VideoDetector.getInstance(activity, ui);
        detector.start();
        TestSupport.waitFor(() -> true);
        // A cookie for the page's host; the header check further down uses it.
        CookieManager.getInstance().setCookie("http://page.test/", "sid=secret");

        try (TestSupport.Server server = new TestSupport.Server()) {
            // The large body of 250,000 bytes is listed and the 1000-byte one is not, so the size
            // decides.
            server.serve("/big.mp4", 200, "video/mp4", new byte[250_000])
                    .serve("/small.mp4", 200, "video/mp4", new byte[1000])
                    .serve("/app.js", "application/javascript", "var a;")
                    .serve("/list.m3u8", "application/x-mpegurl", MEDIA_PLAYLIST)
                    .serve("/seg0.ts", 200, "video/mp2t", new byte[100]);

            // A small mp4 is probed, then measured again, and left out; a script is never fetched.
            detector.sendURLToProcess(7, server.url("/small.mp4"), "", false, true, "http://page.test/", "Page");
            detector.sendURLToProcess(7, server.url("/app.js"), "", false, true, "http://page.test/", "Page");
            // Two hits are the probe and the second measurement of the small file.
            TestSupport.waitFor(() -> server.hits("/small.mp4") == 2);
            // Extra time, so that a late addition to the list would show up before the emptiness
            // check.
            Thread.sleep(200);
            assertTrue(detector.getDownloadItemsForTab(7).isEmpty());
            assertEquals(0, server.hits("/app.js"));

            detector.sendURLToProcess(7, server.url("/big.mp4"), "", false, true, "http://page.test/", "Page");
            detector.sendURLToProcess(7, server.url("/list.m3u8"), "", false, true, "http://page.test/", "Page");
            // Both the big mp4 and the playlist get listed; their order is not fixed, so the lines
            // below pick each one by type.
            TestSupport.waitFor(() -> detector.getDownloadItemsForTab(7).size() == 2);
            // The page's cookies stay with the page's host.
            assertNull(server.requestHeaders.get("/big.mp4").getFirst("Cookie"));
        }

        ArrayList<VideoDownloaderUtils.VideoURLItem> items = detector.getDownloadItemsForTab(7);
        VideoDownloaderUtils.VideoURLItem mp4 = items.get(0).getVideoFileType().equals("mp4") ? items.get(0) : items.get(1);
        VideoDownloaderUtils.VideoURLItem m3u8 = mp4 == items.get(0) ? items.get(1) : items.get(0);
        // The size comes from the served body, and the title comes from the last argument passed
        // in.
        assertEquals(250_000, mp4.getVideoSize());
        assertEquals("Page", mp4.getVideoTitle());
        assertEquals("m3u8", m3u8.getVideoFileType());
        // Items are kept per tab id, so another tab sees none.
        assertTrue(detector.getDownloadItemsForTab(8).isEmpty());
        // The badge hears the tab's own count.
        TestSupport.waitFor(() -> counts.contains(2));

        // A new activity gets a new detector, and the old one's pool stops.
        java.lang.reflect.Field pool = VideoDetector.class.getDeclaredField("backgroundPool");
        // The field is private, so reflection is needed to reach the old detector's executor.
        pool.setAccessible(true);
        VideoDetector.BackgroundPool oldPool = (VideoDetector.BackgroundPool) pool.get(detector);
        VideoDetector.getInstance(Robolectric.buildActivity(Activity.class).setup().get(), ui);
        try {
            // Submitting to a shut-down pool must throw RejectedExecutionException; if the task is
            // accepted, the test fails.
            oldPool.execute(() -> { });
            throw new AssertionError("the old pool still runs");
        } catch (RejectedExecutionException expected) {
        }
    }

    @Test
    public void aMasterPlaylistsPartsAreListedWithTheirOwnAddressAndType() throws Exception {
        // A null handler is passed because this test checks only the list, not count messages.
        VideoDetector detector = VideoDetector.getInstance(Robolectric.buildActivity(Activity.class).setup().get(), null);
        detector.start();
        TestSupport.waitFor(() -> true);
        try (TestSupport.Server server = new TestSupport.Server()) {
            // A variant in a folder under the playlist's; a list the parser rejects, naming an mp4.
            server.serve("/hls/master.m3u8", "application/x-mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nsub/low.m3u8\n")
                    .serve("/hls/sub/low.m3u8", "application/x-mpegurl", MEDIA_PLAYLIST)
                    .serve("/raw.m3u8", "application/x-mpegurl", server.url("/part.mp4") + "\n")
                    .serve("/part.mp4", 200, "video/mp4", new byte[1000]);
            // The master playlist is expected to be replaced by its variant, whose relative path
            // resolves against the master's folder.
            detector.sendURLToProcess(9, server.url("/hls/master.m3u8"), "", false, true, "http://page.test/", "Page");
            // The single line of the rejected list is followed as a URL and typed from that URL.
            detector.sendURLToProcess(9, server.url("/raw.m3u8"), "", false, true, "http://page.test/", "Page");
            TestSupport.waitFor(() -> detector.getDownloadItemsForTab(9).size() == 2);
            for (VideoDownloaderUtils.VideoURLItem item : detector.getDownloadItemsForTab(9)) {
                if (item.getVideoURL().endsWith(".mp4")) {
                    assertEquals("mp4", item.getVideoFileType());
                } else {
                    // The variant's full address is listed, not the master's.
                    assertEquals(server.url("/hls/sub/low.m3u8"), item.getVideoURL());
                }
            }
        }
    }
}
