package com.selrirex.browserdownloader.BDVideoDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.selrirex.browserdownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoDetectorTest {
    static final String MEDIA_PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    @Test
    public void sortsServedUrlsIntoTheTabsList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> counts = new ArrayList<>();
        Handler ui = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what == VideoDetector.VDT_UPDATE_VIDEOSCOUNT) counts.add(msg.obj);
            }
        };
        VideoDetector detector = VideoDetector.getInstance(activity, ui);
        detector.start();
        TestSupport.waitFor(() -> true);

        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/big.mp4", 200, "video/mp4", new byte[250_000])
                    .serve("/small.mp4", 200, "video/mp4", new byte[1000])
                    .serve("/app.js", "application/javascript", "var a;")
                    .serve("/list.m3u8", "application/x-mpegurl", MEDIA_PLAYLIST)
                    .serve("/seg0.ts", 200, "video/mp2t", new byte[100]);

            // A small mp4 is probed, then measured again, and left out; a script is never fetched.
            detector.sendURLToProcess(7, server.url("/small.mp4"), "", false, true, "http://page.test/", "Page");
            detector.sendURLToProcess(7, server.url("/app.js"), "", false, true, "http://page.test/", "Page");
            TestSupport.waitFor(() -> server.hits("/small.mp4") == 2);
            Thread.sleep(200);
            assertTrue(detector.getDownloadItemsForTab(7).isEmpty());
            assertEquals(0, server.hits("/app.js"));

            detector.sendURLToProcess(7, server.url("/big.mp4"), "", false, true, "http://page.test/", "Page");
            detector.sendURLToProcess(7, server.url("/list.m3u8"), "", false, true, "http://page.test/", "Page");
            TestSupport.waitFor(() -> detector.getDownloadItemsForTab(7).size() == 2);
        }

        ArrayList<VideoDownloaderUtils.VideoURLItem> items = detector.getDownloadItemsForTab(7);
        VideoDownloaderUtils.VideoURLItem mp4 = items.get(0).getVideoFileType().equals("mp4") ? items.get(0) : items.get(1);
        VideoDownloaderUtils.VideoURLItem m3u8 = mp4 == items.get(0) ? items.get(1) : items.get(0);
        assertEquals(250_000, mp4.getVideoSize());
        assertEquals("Page", mp4.getVideoTitle());
        assertEquals("m3u8", m3u8.getVideoFileType());
        assertTrue(detector.getDownloadItemsForTab(8).isEmpty());
        // The badge hears the tab's own count.
        TestSupport.waitFor(() -> counts.contains(2));
    }
}
