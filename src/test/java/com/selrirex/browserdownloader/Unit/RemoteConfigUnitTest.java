/*
 * Tests RemoteConfigUnit.initConfig against a local server whose URL is passed through
 * FirebaseRemoteConfig.URL_PROPERTY. The receiver records each callback in calls, so a test can
 * check which callbacks ran and in what order. A successful fetch calls onInitCompleteEx before
 * onInitComplete(true), and the getters then return the fetched values. A 404 gives only
 * onInitComplete(false), and the getters keep their defaults. A last test writes an unknown ad
 * type straight into the preferences to show the admob fallback.
 */
package com.selrirex.browserdownloader.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selrirex.browserdownloader.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigUnitTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver's callbacks; JUnit creates a new test object for each method, so
     * every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private final RemoteConfigUnit.RemoteConfigReceiver receiver = new RemoteConfigUnit.RemoteConfigReceiver() {
        @Override
        public void onInitComplete(boolean suc) {
            calls.add("complete " + suc);
        }

        @Override
        public void onInitCompleteEx(FirebaseRemoteConfig rc) {
            calls.add("completeEx");
        }
    };

    @After
    public void clearUrl() {
        // Clears the URL after each test so that a later test does not fetch from a server that is
        // already closed.
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
    }

    @Test
    public void fetchedValuesReachTheGettersInOrder() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // hp_link has spaces around it, and the getter check below expects it trimmed.
            server.serve("/rc", "application/json", "{\"hp_link\":\" http://home.test/ \",\"splash_ad_type\":\"fbad\","
                    + "\"show_backad\":true,\"show_link_clicked_ad\":3,\"RC_PROXYLIST_AD_DELAY\":45,"
                    + "\"RC_CHATK\":\"key-1\",\"nativead_show_cnt\":2}");
            System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, server.url("/rc"));

            RemoteConfigUnit.initConfig(context, receiver);
            // Waits for the last callback, so both are recorded before the server closes.
            TestSupport.waitFor(() -> calls.contains("complete true"));
        }

        assertEquals(List.of("completeEx", "complete true"), calls);
        assertEquals("http://home.test/", RemoteConfigUnit.getCurrentHPLink(context));
        assertEquals("fbad", RemoteConfigUnit.getCurrentADType(context));
        assertTrue(RemoteConfigUnit.getShowBackAD(context));
        assertEquals(3, RemoteConfigUnit.getShowLinkClickedAd(context));
        assertEquals(45, RemoteConfigUnit.getProxyListADDelay(context));
        assertEquals(2, RemoteConfigUnit.getNativeAdShowCnt(context));
        assertEquals("key-1", RemoteConfigUnit.getChatK(context));
        // Values the config leaves out are written as the stand-in's empty answers, and an empty
        // proxy list URL falls back to the default one.
        assertFalse(RemoteConfigUnit.getShowExitDialog(context));
        assertEquals(0, RemoteConfigUnit.getChatMesPerDay(context));
        assertEquals("http://downloads.example/list/pr.txt", RemoteConfigUnit.getProxyListURL(context));
    }

    @Test
    public void failedFetchKeepsTheDefaults() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/rc", 404, "text/plain", new byte[0]);
            System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, server.url("/rc"));

            RemoteConfigUnit.initConfig(context, receiver);
            // Waits for any callback at all; the assert below then shows that only the failure
            // callback came.
            TestSupport.waitFor(() -> !calls.isEmpty());
        }

        assertEquals(List.of("complete false"), calls);
        // With no fetched values, the getters give their defaults: admob, true, 10 and an empty
        // key.
        assertEquals("admob", RemoteConfigUnit.getCurrentADType(context));
        assertTrue(RemoteConfigUnit.getShowExitDialog(context));
        assertEquals(10, RemoteConfigUnit.getChatMesPerDay(context));
        assertEquals("", RemoteConfigUnit.getChatK(context));
    }

    @Test
    public void unknownAdTypeFallsBackToAdmob() {
        // commit writes synchronously, so the getter sees "other" at once and maps it to admob.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("splash_ad_type", "other").commit();
        assertEquals("admob", RemoteConfigUnit.getCurrentADType(context));
    }
}
