/*
 * Robolectric tests of the WebViewClient on the browser's tabs. The first test checks request
 * blocking against ad hosts, with a per-domain whitelist that a new tab reads from the database.
 * The second checks that mail and intent links go to other apps. The third checks the sign-in,
 * certificate and form-resubmission dialogs, whose buttons must call the matching handler method.
 * Each test builds BrowserActivity and reaches the client through the tab's shadow.
 */
package com.selrirex.browserdownloader.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.Database.RecordAction;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.View.BDWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BDWebViewClientTest {

    /**
     * Returns true when the client answered the request with an empty response and false when it
     * let it through; an answer that has data fails the assertion.
     */
    private static boolean answeredEmpty(WebViewClient client, BDWebView view, String url) throws Exception {
        WebResourceResponse answer = client.shouldInterceptRequest(view, TestSupport.request(url));
        if (answer == null) return false;
        // A body with 0 bytes available means the blocked request gets no content.
        assertEquals(0, answer.getData().available());
        return true;
    }

    @Test
    public void adHostsAreAnsweredEmptyUnlessThePageIsWhitelistedAndBadUrlsAlways() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        RecordAction action = new RecordAction(activity);
        action.open(true);
        action.addDomain("white.test");
        // Closed before the tab is made, so the tab's read sees the stored domain.
        action.close();
        // A new tab reads the whitelist.
        BDWebView tab = activity.addAlbum("about:blank", true);
        WebViewClient client = shadowOf(tab).getWebViewClient();

        // Loading this page sets the current page, which is not whitelisted, for the requests that
        // follow.
        client.shouldOverrideUrlLoading(tab, "http://news.test/");
        assertTrue(answeredEmpty(client, tab, "https://securepubads.g.doubleclick.net/tag/js/gpt.js"));
        assertTrue(answeredEmpty(client, tab, "http://cdn.adsco.re/x.js"));
        assertFalse(answeredEmpty(client, tab, "http://news.test/app.css"));
        // A host that only ends with the ad domain's text is not blocked, so matching works on
        // whole domain labels.
        assertFalse(answeredEmpty(client, tab, "http://notdoubleclick.net/x.js"));

        // A subdomain of the whitelisted domain counts as whitelisted too.
        client.shouldOverrideUrlLoading(tab, "https://www.white.test/article");
        assertFalse(answeredEmpty(client, tab, "https://securepubads.g.doubleclick.net/tag/js/gpt.js"));
        // This host stays blocked even on a whitelisted page.
        assertTrue(answeredEmpty(client, tab, "http://cdn.adsco.re/x.js"));

        // Addresses typed in the omnibox are looked up too.
        EditText omnibox = activity.findViewById(R.id.main_omnibox_input);
        omnibox.setText("http://news.test/");
        // Pressing Go loads the typed address, which sets the current page the same way a followed
        // link does.
        omnibox.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(answeredEmpty(client, tab, "https://securepubads.g.doubleclick.net/tag/js/gpt.js"));
        omnibox.setText("http://white.test/");
        omnibox.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(answeredEmpty(client, tab, "https://securepubads.g.doubleclick.net/tag/js/gpt.js"));
    }

    @Test
    public void mailAndIntentLinksGoToOtherApps() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity(); // the permission request at start
        BDWebView tab = (BDWebView) activity.getCurrentAlbumController();
        WebViewClient client = shadowOf(tab).getWebViewClient();

        // Returning true means the web view does not load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(tab, "mailto:friend@mail.test?subject=Hi&body=Look"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address, subject and body are split out of the mailto link into the send intent's
        // extras.
        assertEquals("friend@mail.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The tab is reloaded once after handing off the mail link.
        assertEquals(1, shadowOf(tab).getReloadInvocations());

        assertTrue(client.shouldOverrideUrlLoading(tab, "intent://scan/#Intent;scheme=zxing;package=app.test;end"));
        Intent other = shadowOf(activity).getNextStartedActivity();
        // The scheme given inside the intent URI replaces intent, and no explicit component is
        // set.
        assertEquals("zxing://scan/", other.getDataString());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(other.getComponent());

        // Neither link is taken over, and no activity starts for either of them.
        assertFalse(client.shouldOverrideUrlLoading(tab, "https://www.facebook.com/page/videos/1/?refsrc=x"));
        assertFalse(client.shouldOverrideUrlLoading(tab, "https://plain.test/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signInCertificateAndResubmissionPromptsAsk() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BDWebView tab = (BDWebView) activity.getCurrentAlbumController();
        WebViewClient client = shadowOf(tab).getWebViewClient();
        final StringBuilder answers = new StringBuilder();

        // Each handler overrides only the method its dialog should call, and records that call.
        client.onReceivedHttpAuthRequest(tab, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.append("auth ").append(username).append(':').append(password).append(';');
            }
        }, "site.test", "realm");
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) signIn.findViewById(R.id.dialog_sign_in_username)).setText(" user ");
        ((EditText) signIn.findViewById(R.id.dialog_sign_in_password)).setText("secret");
        // Positive confirms; the recorded name shows the spaces around it are trimmed, while the
        // password is passed as typed.
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        client.onReceivedSslError(tab, new SslErrorHandler() {
            @Override
            public void cancel() {
                answers.append("ssl cancel;");
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://bad.test/"));
        // Negative on the certificate prompt must cancel rather than proceed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        android.os.Handler target = new android.os.Handler(android.os.Looper.getMainLooper(), msg -> {
            answers.append("resend ").append(msg.what).append(';');
            return true;
        });
        // The first message is the one for not resending and the second is for resending; the
        // handler records which of them is sent.
        client.onFormResubmission(tab, target.obtainMessage(0), target.obtainMessage(1));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);

        // The order follows the calls: sign-in, certificate cancel, then message 1, the resend
        // one.
        assertEquals("auth user:secret;ssl cancel;resend 1;", answers.toString());
    }
}
