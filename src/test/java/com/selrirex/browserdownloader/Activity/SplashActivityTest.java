/*
 * Robolectric tests that start the splash activity and check that it hands off to the browser
 * activity with or without a remote config. One test points the remote config client at a local
 * server through a system property. It then checks that the fetched ad unit id reaches the default
 * shared preferences, and that a forced push source schedules one periodic work request tagged
 * with its idSuf. The other test runs with no server and checks that nothing is stored. The
 * property is cleared after each test, so a later test sees no server.
 */
package com.selrirex.browserdownloader.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selrirex.browserdownloader.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Robolectric's application, used for the work manager, the preferences and the shadow lookup
     * of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearUrl() {
        // Without this, a test run after the first would still read the config URL the first one
        // set.
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
    }

    @Test
    public void storesIdsSchedulesNoticesAndOpensTheBrowser() throws Exception {
        // A synchronous executor runs enqueued work on the calling thread, so the request is
        // recorded before the work info query at the end.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        SplashActivity splash;
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The RC_SOURCES_PUSH value is itself a JSON string, hence the doubled escaping; its
            // one source has idSuf _a and isForce true.
            server.serve("/rc", "application/json", "{\"admob_inter_organic\":\"inter-1\","
                    + "\"RC_SOURCES_PUSH\":\"{\\\"sources\\\":[{\\\"name\\\":\\\"n\\\",\\\"idSuf\\\":\\\"_a\\\",\\\"isForce\\\":true}]}\"}");
            // Set before building the activity so its config fetch reaches this server.
            System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, server.url("/rc"));
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The server stays open until the splash has finished, so its fetch is never cut off.
            TestSupport.waitFor(splash::isFinishing);
        }

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("inter-1", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("sp_admob_inter_organic_unit_id", ""));
        // The tag is the fixed prefix plus the source's idSuf, here _a; a size of exactly one
        // shows the request is not scheduled twice.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("periodicBckgWorkerRequest_a").get().size());
    }

    @Test
    public void withoutRemoteConfigTheBrowserStillOpens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor(splash::isFinishing);
        assertEquals(BrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With no config URL set, the key stays absent rather than being written empty.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("sp_admob_inter_organic_unit_id"));
    }
}
