/*
 * Robolectric tests of the browser activity's user-facing behaviour: the omnibox, tabs, pop-ups,
 * long presses, full-screen video, file upload and the cached home page. Each test starts the
 * activity, drives it through views or the WebView clients taken from the shadow, and reads the
 * results back from shadows and from BrowserContainer, which holds the open tabs. The local
 * TestSupport.Server stands behind tests that need real pages; each is closed by
 * try-with-resources so the later steps can run without it.
 */
package com.selrirex.browserdownloader.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selrirex.browserdownloader.Browser.BrowserContainer;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.View.BDWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * Builds the activity and takes it through create, start and resume.
     */
    private BrowserActivity start() {
        return Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    private static BDWebView current(BrowserActivity activity) {
        // The current album controller is the front tab, and in these tests it is always a
        // BDWebView.
        return (BDWebView) activity.getCurrentAlbumController();
    }

    private static void type(BrowserActivity activity, String text) {
        EditText omnibox = activity.findViewById(R.id.main_omnibox_input);
        omnibox.setText(text);
        // Fires the Go action as the keyboard would, which is what makes the omnibox load its
        // text.
        omnibox.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void notificationsAreAskedForAtStartUnlessGranted() {
        // A first start asks for the notification permission, and only for that one.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(start()).getLastRequestedPermission().requestedPermissions);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, a new start asks for nothing.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void omniboxLoadsAddressesAndSearchesAndTheTabShowsTitleAndProgress() throws Exception {
        BrowserActivity activity = start();
        BDWebView tab = current(activity);

        type(activity, "example.com/news");
        assertEquals("http://example.com/news", shadowOf(tab).getLastLoadedUrl());
        type(activity, "https://a.test/x?y=1");
        assertEquals("https://a.test/x?y=1", shadowOf(tab).getLastLoadedUrl());
        type(activity, "cats and dogs");
        // Text with spaces is not an address, so it becomes a search on the default engine with
        // the spaces encoded as "+".
        assertEquals("https://www.google.com/search?q=cats+and+dogs", shadowOf(tab).getLastLoadedUrl());
        // Setting "sp_search_engine" to "2" switches the engine the omnibox searches with.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sp_search_engine", "2").commit();
        type(activity, "cats");
        assertEquals("https://duckduckgo.com/?q=cats", shadowOf(tab).getLastLoadedUrl());
        // Everything typed loads in the same tab; no new tab is opened.
        assertSame(tab, current(activity));

        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/page", "text/html", "<html><head><title>Served page</title></head><body></body></html>");
            type(activity, server.url("/page"));
            ProgressBar progress = activity.findViewById(R.id.main_progress_bar);
            // A progress of 40 must show the bar; after the page plays through to its end the bar
            // is gone.
            shadowOf(tab).getWebChromeClient().onProgressChanged(tab, 40);
            assertEquals(View.VISIBLE, progress.getVisibility());
            TestSupport.playPage(tab);
            assertEquals("Served page", activity.getTitle().toString());
            assertEquals("Served page", tab.getAlbumTitle());
            assertEquals(View.GONE, progress.getVisibility());
            // The app's own script runs in the finished page, without its marker.
            assertTrue(shadowOf(tab).getLastEvaluatedJavascript().startsWith("function _bdjsi_getMeta"));
        }
    }

    @Test
    public void tabsOpenSwitchAndCloseAndBackClosesThem() {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = controller.get();
        Button tabs = activity.findViewById(R.id.main_omnibox_tabs);
        BDWebView first = current(activity);
        // The tabs button shows the number of open tabs.
        assertEquals("1", tabs.getText().toString());

        // A new tab from the tabs list comes to the front.
        tabs.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        BDWebView second = current(activity);
        assertNotSame(first, second);
        assertEquals("2", tabs.getText().toString());
        ViewGroup content = activity.findViewById(R.id.main_content);
        // The front tab is the only one shown, as the first child of the content view.
        assertSame(second, content.getChildAt(0));
        assertTrue(second.isForeground());
        assertFalse(first.isForeground());

        // A pop-up opens in a new tab, which the page's message receives; one without a tap does not.
        WebView.WebViewTransport transport = second.new WebViewTransport();
        // The pop-up request reaches the new tab through a WebViewTransport packed in a message on
        // the main looper.
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        // With the user-gesture flag false, the request is turned down: it returns false and no
        // tab is added.
        assertFalse(shadowOf(second).getWebChromeClient().onCreateWindow(second, false, false, resultMsg));
        assertEquals(2, BrowserContainer.size());
        // With the gesture flag true, a tab is opened, brought to the front and handed to the
        // transport, making three tabs.
        shadowOf(second).getWebChromeClient().onCreateWindow(second, false, true, resultMsg);
        BDWebView popup = current(activity);
        assertSame(popup, transport.getWebView());
        assertEquals(3, BrowserContainer.size());

        // Switching with the list, closing with a row's button.
        tabs.performClick();
        ListView list = TestSupport.findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // Tapping row 0 brings the first tab to the front.
        list.getChildAt(0).performClick();
        assertSame(first, current(activity));
        tabs.performClick();
        list = TestSupport.findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // The close button on row 1 closes the second tab and destroys its WebView, and the front
        // tab stays where it was.
        list.getChildAt(1).findViewById(R.id.tab_item_close).performClick();
        assertEquals(2, BrowserContainer.size());
        assertTrue(shadowOf(second).wasDestroyCalled());
        assertSame(first, current(activity));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Back goes back in the tab first, then closes it, then asks before it leaves the app.
        shadowOf(first).setCanGoBack(true);
        activity.onBackPressed();
        // A tab with history goes back in that history on back, and the tab stays open.
        assertEquals(1, shadowOf(first).getGoBackInvocations());
        shadowOf(first).setCanGoBack(false);
        // With no history, back closes the tab and the pop-up comes to the front.
        activity.onBackPressed();
        assertSame(popup, current(activity));
        // On the last tab, back opens the exit dialog rather than finishing; its positive button
        // then finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);
    }

    @Test
    public void longPressOnALinkOpensItInANewTabOrCopiesIt() {
        BrowserActivity activity = start();
        BDWebView tab = current(activity);
        // A long press on a link offers to open it in a new tab (item 0) or copy it (item 1).
        shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.test/a"));
        tab.onLongPress();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, BrowserContainer.size());
        // The new tab opens behind the current one, at index 1 of BrowserContainer, with the link
        // loaded.
        assertSame(tab, current(activity));
        assertEquals("http://link.test/a", shadowOf((BDWebView) BrowserContainer.get(1)).getLastLoadedUrl());

        tab.onLongPress();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://link.test/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Text under the finger offers nothing.
        ShadowAlertDialog.reset();
        shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, "x"));
        tab.onLongPress();
        // An edit-text hit opens no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fullScreenVideoAndFileUpload() {
        BrowserActivity activity = start();
        BDWebView tab = current(activity);
        WebChromeClient chrome = shadowOf(tab).getWebChromeClient();

        View video = new View(activity);
        final boolean[] hidden = {false};
        // The full-screen view is attached, and the callback records whether the activity asked
        // the page to leave full screen.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertNotNull(video.getParent());
        // Back leaves full screen first: it detaches the view, calls the callback and does not
        // finish the activity.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());

        final Uri[][] chosen = {null};
        // A minimal set of chooser parameters whose intent picks images.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        // The chooser request is accepted and starts the params' intent for a result.
        assertTrue(chrome.onShowFileChooser(tab, uris -> chosen[0] = uris, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picked content address must reach the page's callback as the first element of the
        // array.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), chosen[0][0]);
    }

    @Test
    public void newTabsShowTheHomePageFromTheServerThenFromTheCache() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        String page = "<html><body><a href=\"http://news.test/\">News</a></body></html>";
        BrowserActivity activity;
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/hp.html", "text/html", page);
            // "hp_link" points the home page at the local server.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("hp_link", server.url("/hp.html")).commit();
            activity = start();
            BDWebView tab = current(activity);
            TestSupport.waitFor(() -> shadowOf(tab).getLastLoadData() != null);
            // The home page goes into the tab as base64 data, so it is decoded before it is
            // compared.
            assertEquals(page, decode(shadowOf(tab).getLastLoadData().data));
        }
        // The server is gone; the next tab's home page comes from the cache.
        activity.addAlbum(null, true);
        BDWebView second = current(activity);
        TestSupport.waitFor(() -> shadowOf(second).getLastLoadData() != null);
        assertEquals(page, decode(shadowOf(second).getLastLoadData().data));
    }

    private static String decode(String base64) {
        // Decodes with the DEFAULT flags, then reads the bytes as UTF-8.
        return new String(android.util.Base64.decode(base64, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
