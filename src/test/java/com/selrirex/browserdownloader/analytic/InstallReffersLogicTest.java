/*
 * Checks that the install referrer is fetched from the Play Store's referrer service, split into
 * stored UTM values and logged as analytics events. It also checks that a second read does not ask
 * the service again. The shadow package manager is given the store package, its service and its
 * intent filter. A bind to that intent is routed to a local binder, which counts the calls and
 * answers with a fixed referrer string.
 */
package com.selrirex.browserdownloader.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.selrirex.browserdownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReffersLogicTest {

    @Test
    public void theReferrerIsReadOnceStoredAndSent() {
        Application app = RuntimeEnvironment.getApplication();
        // The Play Store's referrer service, as a device has it.
        ComponentName store = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo vending = new PackageInfo();
        vending.packageName = store.getPackageName();
        vending.setLongVersionCode(90_000_000);
        shadowOf(app.getPackageManager()).installPackage(vending);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Counts calls to the fake service; it is an array so that the anonymous class can change
        // it.
        final int[] asked = {0};
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store), store,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        asked[0]++;
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", "utm_source=partner&utm_medium=cpc&utm_campaign=spring&gclid=g1");
                        return answer;
                    }
                });

        InstallReffersLogic.readReferrer(app);
        // The answer arrives asynchronously, so the test waits until the fake service has been
        // asked once.
        TestSupport.waitFor(() -> asked[0] == 1);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // utm_source=partner gives the source "partner"; the medium and campaign are stored under
        // sp_utm_medium and sp_utm_campaign.
        assertEquals("partner", InstallReffersLogic.getInstallSource(app));
        assertEquals("cpc", sp.getString("sp_utm_medium", ""));
        assertEquals("spring", sp.getString("sp_utm_campaign", ""));
        // Robolectric keeps the Firebase Analytics log lines, so the events can be checked as
        // text. One event carries the whole referrer, and gclid is logged as ref_gclid.
        String events = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(events, events.contains("install_referrer b_referrer=utm_source=partner"));
        assertTrue(events, events.contains("utm_source=partner") && events.contains("ref_gclid=g1"));

        InstallReffersLogic.readReferrer(app);
        TestSupport.waitFor(() -> true);
        // The count must stay at 1, so the second read must not ask the service again.
        assertEquals(1, asked[0]);
    }
}
