/*
 * A Robolectric test that drives the JavaScript interface registered on the browser's current tab
 * and checks that the video detector lists what it reports. A direct video URL and a player config
 * found in page source are both listed under that tab's hash key. A blank URL and an audio-only
 * format add nothing.
 */
package com.selrirex.browserdownloader.Browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDetector;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.View.BDWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BDJavaScriptInterfaceTest {

    @Test
    public void theInjectedScriptsReportsReachTheTabsList() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BDWebView tab = (BDWebView) activity.getCurrentAlbumController();
        // The interface object is looked up by the name it was registered under on the web view.
        BDJavaScriptInterface bdjsi = (BDJavaScriptInterface) shadowOf(tab).getJavascriptInterface("BDJSI");
        // The detector is asked for with the tab's own activity, so the items the tab reports can
        // be read here.
        VideoDetector detector = VideoDetector.getInstance(activity, null);

        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/clip.mp4", 200, "video/mp4", new byte[210_000])
                    .serve("/yt.mp4", 200, "video/mp4", new byte[220_000]);
            // What the script reports when a video starts playing.
            bdjsi.notifyVideoURLFound(server.url("/clip.mp4"), "video/mp4");
            // A whitespace-only URL; the final count of two shows that it adds nothing.
            bdjsi.notifyVideoURLFound(" ", "video/mp4");
            // A page's player config: its muxed format is reported, its audio-only one is not.
            bdjsi.processPageSource("<script>var ytInitialPlayerConfig = {\"streamingData\":{\"formats\":[{\"itag\":18,"
                    + "\"url\":\"" + server.url("/yt.mp4") + "\",\"mimeType\":\"video/mp4; codecs=x\"}],"
                    + "\"adaptiveFormats\":[{\"itag\":140,\"url\":\"" + server.url("/audio.m4a")
                    + "\",\"mimeType\":\"audio/mp4\"}]}};</script>");
            // The detector files items under the tab's hash key, not its position.
            TestSupport.waitFor(() -> detector.getDownloadItemsForTab(tab.getHashKey()).size() == 2);
        }
        ArrayList<VideoDownloaderUtils.VideoURLItem> items = detector.getDownloadItemsForTab(tab.getHashKey());
        // The order is not fixed, so the sizes are summed: 210,000 + 220,000 = 430,000 shows both
        // served files were measured.
        long total = items.get(0).getVideoSize() + items.get(1).getVideoSize();
        assertEquals(430_000, total);
    }
}
