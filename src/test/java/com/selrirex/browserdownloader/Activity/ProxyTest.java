/*
 * Tests the proxy picker from start to end. A comma-separated proxy list served locally fills the
 * picker dialog. Picks are applied to open tabs and new tabs, a premium entry is unlocked by a
 * reward and lapses after an hour, and the no-proxy entry turns the proxy off. Whether a tab uses
 * a proxy is read from the credentials its web view client gives when the proxy host asks for
 * sign-in.
 */
package com.selrirex.browserdownloader.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.View.BDWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private BrowserActivity activity;

    /**
     * Each call taps the proxy button again and returns the list from the newest dialog.
     */
    private ListView openProxyList() {
        activity.findViewById(R.id.main_proxy_btn).performClick();
        TestSupport.waitFor(() -> true);
        return TestSupport.findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    /**
     * Taps the first row with the given country code. It throws with the code when no row matches,
     * so an entry missing from the list fails the test.
     */
    private void pick(String countryCode) {
        ListView list = openProxyList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BDProxyItem) list.getAdapter().getItem(i)).getCountryCode().equals(countryCode)) {
                list.performItemClick(list.getChildAt(i), i, i);
                TestSupport.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(countryCode);
    }

    /** What a tab's client answers when the given host asks to sign in: "" when it asks the user. */
    private static String signInAnswer(BDWebView tab, String host) {
        final StringBuilder answer = new StringBuilder();
        // Clears the recorded dialogs, so any prompt the client opens during this call is the only
        // one recorded.
        ShadowAlertDialog.reset();
        shadowOf(tab).getWebViewClient().onReceivedHttpAuthRequest(tab, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                // Only proceed writes to the builder. When the client asks the user instead, the
                // answer stays empty.
                answer.append(username).append(':').append(password);
            }
        }, host, "realm");
        return answer.toString();
    }

    @Test
    public void theListIsFetchedAndPicksApplyUnlockAndSwitchOffTheProxy() throws Exception {
        final BDWebView first, second;
        try (TestSupport.Server server = new TestSupport.Server()) {
            // Two proxies, DE and US, each line starting with host, port, sign-in user and
            // password, then the country code and name.
            server.serve("/pr.txt", "text/plain", "10.0.0.1,3128,fu,fp,DE,Germany,100,1\n10.0.0.2,8080,pu,pp,US,USA,100,0\n");
            // Both URLs are saved before the activity is built. The home page itself is served
            // only later, just before the second tab opens.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("RC_PROXYLIST_URL", server.url("/pr.txt"))
                    .putString("hp_link", server.url("/hp.html")).commit();
            activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
            // The list is fetched in the background, so the dialog is reopened until it holds
            // three rows: the disabled entry plus the two proxies.
            TestSupport.waitFor(() -> openProxyList().getAdapter().getCount() == 3);
            ListView list = openProxyList();
            assertEquals("Disabled", ((TextView) list.getChildAt(0).findViewById(R.id.tvCountryName)).getText().toString());
            assertEquals("Free", ((TextView) list.getChildAt(1).findViewById(R.id.tvCountryCost)).getText().toString());
            assertEquals("Premium", ((TextView) list.getChildAt(2).findViewById(R.id.tvCountryCost)).getText().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            // A free pick is applied to the open tabs and to tabs opened later, and a new tab's
            // home page is fetched with its sign-in.
            first = (BDWebView) activity.getCurrentAlbumController();
            pick("DE");
            server.serve("/hp.html", "text/html", "<html><body>Home</body></html>");
            // A tab added after the pick receives the home page through loadData as base64, which
            // is decoded to check the body.
            second = activity.addAlbum(null, true);
            TestSupport.waitFor(() -> shadowOf(second).getLastLoadData() != null);
            assertTrue(new String(Base64.decode(shadowOf(second).getLastLoadData().data, Base64.DEFAULT)).contains("Home"));
        }
        Button button = activity.findViewById(R.id.main_proxy_btn);
        assertEquals("Germany", button.getText().toString());
        // Both tabs answer the DE host with its user and password, so the pick reached the open
        // tab and the tab opened later.
        assertEquals("fu:fp", signInAnswer(first, "10.0.0.1"));
        assertEquals("fu:fp", signInAnswer(second, "10.0.0.1"));

        // A locked premium pick shows the reward ad, whose reward unlocks it; then a pick applies it.
        pick("US");
        // The button still reads Germany: the first US pick only ran the reward ad that unlocks
        // the entry, and the second pick applies it.
        assertEquals("Germany", button.getText().toString());
        pick("US");
        assertEquals("USA", button.getText().toString());
        assertEquals("pu:pp", signInAnswer(first, "10.0.0.2"));
        // After the switch, the DE host gets no stored answer, so the client asks the user.
        assertEquals("", signInAnswer(first, "10.0.0.1"));

        // When the unlocked hour ends, the proxy in use is switched off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("Proxy", button.getText().toString());
        assertEquals(activity.getString(R.string.proxy_disabled_notice), ShadowToast.getTextOfLatestToast());
        assertEquals("", signInAnswer(first, "10.0.0.2"));

        // The no-proxy entry turns a proxy off.
        pick("DE");
        // Code "0" picks the no-proxy entry. Picking it after DE resets the button to Proxy and
        // drops the DE credentials from the second tab as well.
        pick("0");
        assertEquals("Proxy", button.getText().toString());
        assertEquals("", signInAnswer(second, "10.0.0.1"));
    }
}
