package com.selrirex.browserdownloader.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrirex.browserdownloader.Database.RecordAction;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.Unit.VideosUnit;
import com.selrirex.browserdownloader.View.GridItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.registerMediaStore();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra(VideosUnit.VU_DOWNLOADPROGRESS_P, -1));
            }
        }, new IntentFilter(VideosUnit.VU_DOWNLOADPROGRESS_KEY));
    }

    private void download(String url, String name, String type) {
        Intent intent = new Intent(app, DownloadService.class).setAction(DownloadService.DS_START_DOWNLOAD)
                .putExtra("videoURL", url).putExtra("downloadPath", app.getFilesDir().getPath())
                .putExtra("videoOutFileName", name).putExtra("fileType", type)
                .putExtra("requestReferer", "http://page.test/");
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private List<GridItem> grid() {
        RecordAction action = new RecordAction(app);
        action.open(false);
        List<GridItem> items = action.listGrid();
        action.close();
        return items;
    }

    private Notification notificationTitled(String title) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(shadowOf(n).getContentTitle()))) return n;
        }
        return null;
    }

    private byte[] savedBytes(GridItem item) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(item.getURL()))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aPlainDownloadIsSavedNotifiedAndJoinsTheVideoManager() throws Exception {
        byte[] video = new byte[300_000];
        new Random(1).nextBytes(video);
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/clip.mp4", 200, "video/mp4", video);
            download(server.url("/clip.mp4"), "clip.mp4", "mp4");
            TestSupport.waitForAdvancing(() -> grid().size() == 1);
            assertEquals("http://page.test/", server.requestHeaders.get("/clip.mp4").getFirst("Referer"));
        }

        GridItem item = grid().get(0);
        assertEquals("clip.mp4", item.getTitle());
        assertArrayEquals(video, savedBytes(item));
        assertTrue(new File(app.getFilesDir(), item.getFilename()).length() > 0);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(1, VideosUnit.readVUC(app));

        Notification done = notificationTitled("File downloaded");
        assertEquals("clip.mp4", shadowOf(done).getContentText().toString());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(DownloadService.DS_OPEN_DOWNLOAD, open.getAction());
        assertEquals(Uri.parse(item.getURL()), open.getParcelableExtra("downloadedUri"));
        assertNull(notificationTitled("Download 100%"));
    }

    @Test
    public void aPlaylistsSegmentsAreJoinedIntoOneFile() throws Exception {
        // A segment addressed from the server's root keeps the playlist's port.
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/v/index.m3u8", "application/x-mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                            + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\n/v/seg1.ts\n#EXT-X-ENDLIST\n")
                    .serve("/v/seg0.ts", "video/mp2t", "first-")
                    .serve("/v/seg1.ts", "video/mp2t", "second");
            download(server.url("/v/index.m3u8"), "index.mp4", "m3u8");
            TestSupport.waitForAdvancing(() -> grid().size() == 1);
        }
        assertEquals("first-second", new String(savedBytes(grid().get(0))));
    }

    @Test
    public void theNotificationsCancelStopsTheDownload() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.handle("/slow.mp4", exchange -> {
                exchange.sendResponseHeaders(200, 200_000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[100_000]);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[100_000]);
                } catch (Exception ignored) {
                }
            });
            download(server.url("/slow.mp4"), "slow.mp4", "mp4");
            TestSupport.waitFor(() -> !progress.isEmpty());

            Notification running = shadowOf(nm).getAllNotifications().get(0);
            Intent cancel = shadowOf(running.actions[0].actionIntent).getSavedIntent();
            assertEquals(DownloadService.DS_CANCEL_DOWNLOAD, cancel.getAction());
            Robolectric.buildService(DownloadService.class, cancel).create().startCommand(0, 2);
            release.countDown();
            Thread.sleep(300);
            TestSupport.waitForAdvancing(() -> true);
        }
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(grid().isEmpty());
    }

    @Test
    public void anHttpErrorIsReported() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/gone.mp4", 404, "text/plain", "gone".getBytes());
            download(server.url("/gone.mp4"), "gone.mp4", "mp4");
            TestSupport.waitForAdvancing(() -> notificationTitled("Error") != null);
        }
        assertEquals("Server returned HTTP 404 Not Found", shadowOf(notificationTitled("Error")).getContentText().toString());
        assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertTrue(grid().isEmpty());
    }
}
