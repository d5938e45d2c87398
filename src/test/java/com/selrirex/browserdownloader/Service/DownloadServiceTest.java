/*
 * Robolectric tests that start DownloadService with download intents against a local server. They
 * check the saved file, the notifications, the progress broadcasts and the video manager's grid in
 * the database. The cases are a plain file, an HLS playlist whose segments are joined, a DASH
 * manifest and an HTTP error, plus cancelling from a notification while a second download waits
 * its turn. setUp registers a media store and a local receiver that records each progress
 * percentage. Helpers build the start intent, read the grid, find notifications and press a
 * notification's Cancel action.
 */
package com.selrirex.browserdownloader.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrirex.browserdownloader.Database.RecordAction;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.Unit.VideosUnit;
import com.selrirex.browserdownloader.View.GridItem;
import com.sun.net.httpserver.HttpHandler;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Percentages from progress broadcasts in arrival order; -1 marks an intent that lacks the
     * extra.
     */
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() {
        // Gives the content resolver a media store to save downloads into, which savedBytes reads
        // back.
        TestSupport.registerMediaStore();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the percentage each progress broadcast carries.
                progress.add(intent.getIntExtra(VideosUnit.VU_DOWNLOADPROGRESS_P, -1));
            }
        }, new IntentFilter(VideosUnit.VU_DOWNLOADPROGRESS_KEY));
    }

    private void download(String url, String name, String type) {
        // The extras give the source, the target folder, the output name, the file type and the
        // Referer to send.
        Intent intent = new Intent(app, DownloadService.class).setAction(DownloadService.DS_START_DOWNLOAD)
                .putExtra("videoURL", url).putExtra("downloadPath", app.getFilesDir().getPath())
                .putExtra("videoOutFileName", name).putExtra("fileType", type)
                .putExtra("requestReferer", "http://page.test/");
        // create and startCommand hand the intent to a new service instance, with start id 1.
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
            // Titles are CharSequences, so valueOf turns them into Strings that equals can
            // compare.
            if (title.equals(String.valueOf(shadowOf(n).getContentTitle()))) return n;
        }
        return null;
    }

    /** Presses Cancel on the named download's notification. */
    private void cancel(String name) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // The download's name is the notification's content text, and its first action must be
            // Cancel.
            if (name.equals(String.valueOf(shadowOf(n).getContentText()))) {
                Intent cancel = shadowOf(n.actions[0].actionIntent).getSavedIntent();
                assertEquals(DownloadService.DS_CANCEL_DOWNLOAD, cancel.getAction());
                // The cancel intent goes to a new service instance with start id 2.
                Robolectric.buildService(DownloadService.class, cancel).create().startCommand(0, 2);
                return;
            }
        }
        throw new AssertionError("no notification for " + name);
    }

    /** A DASH manifest: AdaptationSet 1 is the video, 2 the audio; each S with r="0" names two segments. */
    private static String manifest(String videoTemplate, String videoRepresentation, String audioTemplate) {
        // Starts with > to close the SegmentTemplate start tag that the caller's attributes are
        // spliced into.
        String timeline = "><SegmentTimeline><S t=\"0\" d=\"1\" r=\"0\"/></SegmentTimeline></SegmentTemplate>";
        // Only the video set takes the caller's Representation; the audio set always gets one with
        // id a.
        return "<MPD><Period><AdaptationSet id=\"1\"><SegmentTemplate " + videoTemplate + timeline + videoRepresentation
                + "</AdaptationSet><AdaptationSet id=\"2\"><SegmentTemplate " + audioTemplate + timeline
                + "<Representation id=\"a\" bandwidth=\"1\"/></AdaptationSet></Period></MPD>";
    }

    private byte[] savedBytes(GridItem item) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(item.getURL()))) {
            // Reads the saved file back through the URI the grid item stores.
            return in.readAllBytes();
        }
    }

    @Test
    public void aPlainDownloadIsSavedNotifiedAndJoinsTheVideoManager() throws Exception {
        byte[] video = new byte[300_000];
        // Seeded random bytes give a body that can be compared byte for byte.
        new Random(1).nextBytes(video);
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/clip.mp4", 200, "video/mp4", video);
            download(server.url("/clip.mp4"), "clip.mp4", "mp4");
            // Polls until the video manager lists one download.
            TestSupport.waitForAdvancing(() -> grid().size() == 1);
            // The requestReferer extra is sent as the Referer header.
            assertEquals("http://page.test/", server.requestHeaders.get("/clip.mp4").getFirst("Referer"));
        }

        GridItem item = grid().get(0);
        assertEquals("clip.mp4", item.getTitle());
        assertArrayEquals(video, savedBytes(item));
        // A non-empty file named after the item also exists in the download folder passed in.
        assertTrue(new File(app.getFilesDir(), item.getFilename()).length() > 0);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The stored video count is now 1.
        assertEquals(1, VideosUnit.readVUC(app));

        Notification done = notificationTitled("File downloaded");
        assertEquals("clip.mp4", shadowOf(done).getContentText().toString());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(DownloadService.DS_OPEN_DOWNLOAD, open.getAction());
        assertEquals(Uri.parse(item.getURL()), open.getParcelableExtra("downloadedUri"));
        // No progress notification is left at 100% once the finished one is shown.
        assertNull(notificationTitled("Download 100%"));
    }

    @Test
    public void aPlaylistsSegmentsAreJoinedIntoOneFile() throws Exception {
        // A segment addressed from the server's root keeps the playlist's port.
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The first segment is relative to the playlist's folder; the second is an absolute
            // path from the server root.
            server.serve("/v/index.m3u8", "application/x-mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                            + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\n/v/seg1.ts\n#EXT-X-ENDLIST\n")
                    .serve("/v/seg0.ts", "video/mp2t", "first-")
                    .serve("/v/seg1.ts", "video/mp2t", "second");
            download(server.url("/v/index.m3u8"), "index.mp4", "m3u8");
            TestSupport.waitForAdvancing(() -> grid().size() == 1);
        }
        // The segment bodies are joined in playlist order with nothing between them: first- then
        // second.
        assertEquals("first-second", new String(savedBytes(grid().get(0))));
    }

    /** Sends half of a 200,000-byte body, counts started down, and sends the rest once released. */
    private static HttpHandler slow(CountDownLatch started, CountDownLatch release) {
        return exchange -> {
            // The declared length is the full 200,000 bytes, so the client keeps waiting for the
            // second half.
            exchange.sendResponseHeaders(200, 200_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100_000]);
                // Flushed so the first half reaches the client before the test is told the
                // download has started.
                out.flush();
                started.countDown();
                // Waits at most ten seconds, so a release that never comes cannot hang the server.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[100_000]);
            } catch (Exception ignored) {
            }
        };
    }

    @Test
    public void theNotificationsCancelStopsTheDownload() throws Exception {
        // One latch pair per download: started opens once half is sent, and release lets the rest
        // go.
        CountDownLatch mp4Started = new CountDownLatch(1), mp4Release = new CountDownLatch(1);
        CountDownLatch dashStarted = new CountDownLatch(1), dashRelease = new CountDownLatch(1);
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.handle("/slow.mp4", slow(mp4Started, mp4Release)).handle("/v1.m4s", slow(dashStarted, dashRelease))
                    .serve("/d.mpd", "application/dash+xml", manifest("initialization=\"" + server.url("/vinit.mp4")
                            + "\" media=\"" + server.url("/v$Number$.m4s") + "\"", "<Representation id=\"v\" width=\"2\" height=\"2\"/>",
                            "initialization=\"" + server.url("/ainit.mp4") + "\" media=\"" + server.url("/a$Number$.m4s") + "\""))
                    .serve("/vinit.mp4", "video/mp4", "init").serve("/ainit.mp4", "video/mp4", "init");
            // The second download waits for the first; each is cancelled from its own notification.
            download(server.url("/slow.mp4"), "slow.mp4", "mp4");
            // Started while the first download is still running, so it waits behind it.
            download(server.url("/d.mpd"), "d.mp4", "mpd");
            mp4Started.await(10, TimeUnit.SECONDS);
            // A progress broadcast has arrived, so the download is under way before it is
            // cancelled.
            TestSupport.waitFor(() -> !progress.isEmpty());
            // The cancel arrives while the handler is blocked after sending the first half.
            cancel("slow.mp4");
            // The rest of the body is sent only after the download has been cancelled.
            mp4Release.countDown();
            dashStarted.await(10, TimeUnit.SECONDS);
            // The DASH task has reached video segment 1, its slow part, before this cancel.
            cancel("d.mp4");
            dashRelease.countDown();
            // Real time for the download threads to see the cancel, then three seconds of main
            // looper time for posted notification changes.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The stopped video part ends the task: no audio is fetched.
            assertEquals(0, server.hits("/ainit.mp4"));
        }
        // No progress, finished or error notification is left for either download.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Neither cancelled download is added to the grid.
        assertTrue(grid().isEmpty());
        // The part written through the media store is removed.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/bd_downloads/slow.mp4").exists());
    }

    @Test
    public void aDashManifestsSegmentsAreCountedFromTheirStartNumber() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The video has no startNumber (so 1) and its representation no size; the audio starts at 0.
            server.serve("/d.mpd", "application/dash+xml", manifest("initialization=\"" + server.url("/$RepresentationID$-init.mp4")
                            + "\" media=\"" + server.url("/$RepresentationID$-$Number$.m4s") + "\"", "<Representation id=\"hd\"/>",
                            "startNumber=\"0\" initialization=\"" + server.url("/a-init.mp4") + "\" media=\"" + server.url("/a-$Number$.m4s") + "\""));
            // Every candidate part is served empty, so the hit counts show which numbers were
            // requested.
            for (String part : new String[]{"/hd-init.mp4", "/hd-0.m4s", "/hd-1.m4s", "/hd-2.m4s", "/hd-3.m4s", "/a-init.mp4", "/a-0.m4s", "/a-1.m4s", "/a-2.m4s"}) {
                server.serve(part, 200, "video/mp4", new byte[0]);
            }
            download(server.url("/d.mpd"), "d.mp4", "mpd");
            // The task ends in an Error notification; only the requests made up to then are
            // checked.
            TestSupport.waitForAdvancing(() -> notificationTitled("Error") != null);

            // The video numbers start at 1, so hd-0 is never fetched; with two segments hd-3 is
            // not either, and the audio, starting at 0, stops before a-2.
            assertEquals(0, server.hits("/hd-0.m4s") + server.hits("/hd-3.m4s") + server.hits("/a-2.m4s"));
            // The five expected parts account for five requests in total.
            assertEquals(5, server.hits("/hd-1.m4s") + server.hits("/hd-2.m4s") + server.hits("/a-init.mp4") + server.hits("/a-0.m4s") + server.hits("/a-1.m4s"));
        }
    }

    @Test
    public void anHttpErrorIsReported() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // A 404 with a body; the status line becomes the error message.
            server.serve("/gone.mp4", 404, "text/plain", "gone".getBytes());
            download(server.url("/gone.mp4"), "gone.mp4", "mp4");
            TestSupport.waitForAdvancing(() -> notificationTitled("Error") != null);
        }
        assertEquals("Server returned HTTP 404 Not Found", shadowOf(notificationTitled("Error")).getContentText().toString());
        // The same message appears in a toast, prefixed with Download error.
        assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        // A failed download is not added to the grid.
        assertTrue(grid().isEmpty());
    }
}
