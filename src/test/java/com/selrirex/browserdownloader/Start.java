package com.selrirex.browserdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.Activity.SplashActivity;
import com.selrirex.browserdownloader.View.BDWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start on this machine, where Robolectric stands in for the device: launches
 * SplashActivity as Android would, lets it reach BrowserActivity, types the address given in
 * -Dstart.url (by default a page this class serves on localhost) into the omnibox, plays the page
 * (TestSupport.playPage stands in for the web engine) and prints what the screen shows.
 * README names the command; the default test run leaves this class out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The server stops when this block ends, so the page and the clip can be reached only
        // inside it.
        try (TestSupport.Server server = new TestSupport.Server()) {
            // One script from an ad host and one video source, so Blocked and the Videos button
            // both have something to report.
            server.serve("/", "text/html", "<html><head><title>A page with a video</title>"
                            + "<script src=\"http://ads.doubleclick.net/ad.js\"></script></head><body>"
                            + "<video><source src=\"/clip.mp4\" type=\"video/mp4\"></video></body></html>")
                    .serve("/clip.mp4", 200, "video/mp4", new byte[300_000]);
            // With -Dstart.url set, the local page is ignored, and playPage fetches that address
            // from this machine.
            String address = System.getProperty("start.url", server.url("/"));

            // Registered before any activity starts, as on a device where the provider already
            // exists.
            TestSupport.registerMediaStore();
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, SplashActivity.class.getName());
            Robolectric.buildActivity(SplashActivity.class, launcher).setup();
            // The next activity is started from the main looper, so the looper runs until one is
            // queued. Peek leaves it in place for getNextStartedActivity below.
            TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent next = shadowOf(app).getNextStartedActivity();
            System.out.println("Splash opened " + next.getComponent().getClassName());

            // Built from the intent Splash sent, so its extras arrive as Android would deliver
            // them.
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
            EditText omnibox = browser.findViewById(R.id.main_omnibox_input);
            omnibox.setText(address);
            // Acts as Go on the keyboard. The tab must load the address here, because playPage
            // replays only the tab's last loaded URL.
            omnibox.onEditorAction(EditorInfo.IME_ACTION_GO);
            BDWebView tab = (BDWebView) browser.getCurrentAlbumController();
            List<String> blocked = TestSupport.playPage(tab);
            // Gives background threads time to finish; then one looper pass delivers what they
            // posted before anything is printed.
            Thread.sleep(1500);
            TestSupport.waitFor(() -> true);

            System.out.println("Title:     " + browser.getTitle());
            System.out.println("Omnibox:   " + omnibox.getText());
            System.out.println("Videos:    " + ((Button) browser.findViewById(R.id.main_download_btn)).getText());
            System.out.println("Tabs:      " + ((Button) browser.findViewById(R.id.main_omnibox_tabs)).getText());
            System.out.println("Blocked:   " + blocked);
        }
    }
}
