/*
 * Robolectric tests that drive the browser and splash activities and check when ads, purchases and
 * update offers appear. Each test sets flags in the default preferences, builds an activity and
 * reads the results from Robolectric shadows: the ad log tag for shown ads, alert dialogs, toasts
 * and started intents. Ads are counted by log messages, so every count is cumulative within a
 * test. The owned-product test sets a test switch on BillingClient and resets it in finally, so
 * other tests do not see it.
 */
package com.selrirex.browserdownloader.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.Unit.VideosUnit;
import com.selrirex.browserdownloader.View.BDWebView;
import com.selrirex.browserdownloader.ads.ADSUnit;
import com.selrirex.browserdownloader.ads.PurchaseUtils;
import com.selrirex.browserdownloader.updater.BDUpdateChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Resets a static field on ADSUnit before each test, so a value left by an earlier test
        // does not carry over.
        ADSUnit.onPauseTime = 0;
    }

    /**
     * Counts the entries under the ad log tag whose message starts with "shown"; one entry stands
     * for one ad put on screen.
     */
    private static int adsShown() {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StandInAd")) {
            if (item.msg.startsWith("shown")) shown++;
        }
        return shown;
    }

    private static BrowserActivity browser() {
        // setup() takes the activity through create, start and resume.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The always-true condition is there only for what TestSupport.waitFor does while it
        // checks; it does not wait on any state. The tests below use it the same way after clicks.
        TestSupport.waitFor(() -> true);
        return activity;
    }

    @Test
    public void theSplashShowsItsInterstitialThenTheBrowserAndCountsTheSecondOpen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor(splash::isFinishing);
        // On a first open the splash shows exactly one interstitial, then starts BrowserActivity
        // and sends no analytics event.
        assertEquals(1, adsShown());
        assertEquals(BrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        // The second start is sent; once the product is owned, the splash shows no ad.
        PurchaseUtils.setPurchased(app, true);
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor(second::isFinishing);
        // The count stays at 1 from the first splash, so the second splash showed none; its first
        // analytics log is the second-open event.
        assertEquals(1, adsShown());
        assertEquals("second_open", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void backShowsTheBackAdWhenItIsTimeAndTheExitDialogAsks() {
        // Turns on the back ad for this test.
        sp.edit().putBoolean("show_backad", true).commit();
        BrowserActivity activity = browser();
        activity.onBackPressed();
        TestSupport.waitFor(() -> adsShown() == 1);
        // After the ad, back goes on to the exit dialog; within 15 s no second ad shows.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_message), shadowOf(exit).getMessage().toString());
        // The negative button keeps the app open, so the next back press must neither show an ad
        // nor finish.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        activity.onBackPressed();
        TestSupport.waitFor(() -> true);
        assertEquals(1, adsShown());
        assertFalse(activity.isFinishing());

        // With the exit dialog turned off, and the last dialog cleared so an old one cannot be
        // found, a single back press finishes the activity.
        sp.edit().putBoolean("RC_SHOW_EXIT_DIALOG", false).commit();
        ShadowAlertDialog.reset();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesStartedByLinksCountToTheLinkClickAd() {
        // The link-click ad is set to 2 with the source "fbad"; the last assertion checks that
        // this source picks the interstitial placement that is shown.
        sp.edit().putInt("show_link_clicked_ad", 2).putString("RC_SHOWLINKCLICKEDAD_SOURCE", "fbad").commit();
        BrowserActivity activity = browser();
        BDWebView tab = (BDWebView) activity.getCurrentAlbumController();
        // A page the app loads itself does not count.
        tab.loadUrl("http://page.test/");
        // The start of a page the app loaded itself through loadUrl must not add to the link
        // count.
        shadowOf(tab).getWebViewClient().onPageStarted(tab, "http://page.test/", null);
        // Trace: before starts 1, 2 and 3 the ad count is 0, and after the third start it is 1.
        // With the setting at 2, the ad shows on the third page opened by a link.
        for (int i = 1; i <= 3; i++) {
            assertEquals(0, adsShown());
            shadowOf(tab).getWebViewClient().onPageStarted(tab, "http://page.test/" + i, null);
            TestSupport.waitFor(() -> true);
        }
        assertEquals(1, adsShown());
        assertEquals("shown YOUR_FB_INTERSTITIAL_PLACEMENT_ID", ShadowLog.getLogsForTag("StandInAd").get(ShadowLog.getLogsForTag("StandInAd").size() - 1).msg);
    }

    @Test
    public void theNativeAdShowsOnABlankTabAndHidesOnAPage() {
        // The native ad count is set to 3 for this test.
        sp.edit().putInt("nativead_show_cnt", 3).commit();
        BrowserActivity activity = browser();
        ViewGroup container = activity.findViewById(R.id.fb_native_ad_container);
        // Pages finishing on a blank tab: the first asks for an ad, the next waits for it to load.
        activity.onPageFinished();
        activity.onPageFinished();
        assertEquals(0, container.getChildCount());
        // waitForAdvancing is used here, unlike waitFor elsewhere, until the ad view is added to
        // the container.
        TestSupport.waitForAdvancing(() -> container.getChildCount() == 1);
        assertEquals("Stand-in advertiser", ((TextView) container.findViewById(R.id.native_ad_title)).getText().toString());
        // Shown again, it takes the place of the one before.
        activity.onPageFinished();
        // Still one child after another page finishes, so the new ad view takes the old one's
        // place and the two are not stacked.
        assertEquals(1, container.getChildCount());

        BDWebView tab = (BDWebView) activity.getCurrentAlbumController();
        tab.loadUrl("http://page.test/");
        // A page finishing on a tab that holds a real address takes the native ad out.
        shadowOf(tab).getWebViewClient().onPageFinished(tab, "http://page.test/");
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void anOwnedProductLiftsTheAdsAndLocksNoProxy() throws Exception {
        // Marks the current product as owned in the billing test switch; the finally block below
        // clears it again.
        BillingClient.setOwnedForTest(PurchaseUtils.getCurrentProductID(app), true);
        try {
            // Turns on the back ad and gives a proxy list with one entry, so the test can check
            // that an owned product both unlocks the proxy and stops the ad.
            sp.edit().putBoolean("show_backad", true).putString("RC_PROXYLIST", "{\"list\":[\"10.0.0.2,8080,,,US,USA,100,0\"]}").commit();
            BrowserActivity activity = browser();
            // The purchase state comes back from billing later, so the test waits for it before it
            // uses anything it gates.
            TestSupport.waitFor(() -> PurchaseUtils.isPurchased(app));
            activity.findViewById(R.id.main_proxy_btn).performClick();
            ListView proxies = TestSupport.findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
            // Row 1 of the proxy dialog is the configured entry; with the product owned its cost
            // column reads "Allowed", and picking it puts the country name on the proxy button.
            assertEquals("Allowed", ((TextView) proxies.getChildAt(1).findViewById(R.id.tvCountryCost)).getText().toString());
            proxies.performItemClick(proxies.getChildAt(1), 1, 1);
            assertEquals("USA", ((TextView) activity.findViewById(R.id.main_proxy_btn)).getText().toString());

            activity.findViewById(R.id.main_download_btn).performClick();
            // With the product owned, the download dialog's list has a single row.
            assertEquals(1, TestSupport.findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getCount());
            // Moves the main looper's clock on six seconds before back is pressed, so the back ad
            // is not kept off merely by timing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            activity.onBackPressed();
            TestSupport.waitFor(() -> true);
            assertEquals(0, adsShown());
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.fb_native_ad_container)).getChildCount());
        } finally {
            BillingClient.setOwnedForTest(PurchaseUtils.getCurrentProductID(app), false);
        }
    }

    @Test
    public void anUnpaidPurchaseEndsInAnErrorMessage() {
        // Turns on the purchase offer after a download for the second half of this test.
        sp.edit().putBoolean("showpurchase_afterdownload", true).commit();
        BrowserActivity activity = browser();
        activity.findViewById(R.id.main_download_btn).performClick();
        ListView list = TestSupport.findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // Row 1 of the download dialog starts a purchase; the billing result is a user cancel, so
        // the error toast carries that response code and nothing becomes owned.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.purchase_error, BillingClient.BillingResponseCode.USER_CANCELED),
                ShadowToast.getTextOfLatestToast());
        assertFalse(PurchaseUtils.isPurchased(app));

        // A finished download offers the purchase too.
        ShadowToast.reset();
        VideosUnit.sendVUCMessage(activity, VideosUnit.VU_VIDEOSCOUNT_KEY, 1);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void aNewerVersionIsOffered() throws Exception {
        // The update server listens on the port given by the bdu.port system property, so the
        // update checker can reach it.
        try (TestSupport.Server updates = new TestSupport.Server(Integer.getInteger("bdu.port"))) {
            // Versioncode 5077 must be newer than the installed one; the second half serves 5076,
            // which the comment there calls the same version.
            updates.serve("/output.json", "application/json", "[{\"versionCode\":5077,\"versionName\":\"1.5.5077\"}]");
            BrowserActivity activity = browser();
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Accepting the offer opens the update package's address with ACTION_VIEW.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> true);
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(BDUpdateChecker.BDU_APK_URL, download.getDataString());

            // A check with a signed-in proxy item sends its credentials in a valid header.
            final Boolean[] needUpdate = {null};
            // The proxy item carries a user name and password, so the check runs with credentials,
            // and it must still report that an update is needed.
            new BDUpdateChecker(app, new BDProxyItem(app, "", 0, "user", "pass", "0", "", 100),
                    (need, current, server) -> needUpdate[0] = need).execute(BDUpdateChecker.BDU_APK_FILENAME);
            TestSupport.waitFor(() -> needUpdate[0] != null);
            assertTrue(needUpdate[0]);
        }
        // The same version is not offered.
        try (TestSupport.Server updates = new TestSupport.Server(Integer.getInteger("bdu.port"))) {
            updates.serve("/output.json", "application/json", "[{\"versionCode\":5076,\"versionName\":\"1.5.5076\"}]");
            ShadowAlertDialog.reset();
            browser();
            Thread.sleep(300);
            // Waits until the server has answered exactly one version check, so the test knows the
            // check ran before it asserts that no dialog came up.
            TestSupport.waitFor(() -> updates.hits("/output.json") == 1);
            TestSupport.waitFor(() -> true);
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
