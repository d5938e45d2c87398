/*
 * Tests how ADSIDsFetcher stores ad unit ids and picks one. A local server supplies the remote
 * config, and fetchIDs runs inside onInitCompleteEx, storing each id trimmed under
 * sp_<key>_unit_id in the default preferences. onInitComplete then ends the wait. getADUnitID is
 * checked for a cpc medium and an organic medium, and getCurrentTrafficSource for promo and then
 * campaign.
 */
package com.selrirex.browserdownloader.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selrirex.browserdownloader.TestSupport;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ADSIDsFetcherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearUrl() {
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
    }

    @Test
    public void storesIdsAndPicksOneByTrafficSource() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A cpc medium makes the traffic source utm_medium_cpc, which matches the suffix of the
        // config key fbad_inter_utm_medium_cpc.
        sp.edit().putString("sp_utm_medium", "cpc").commit();
        final AtomicBoolean done = new AtomicBoolean();
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The cpc id is padded with spaces and is stored trimmed; admob_reward has only an
            // organic id.
            server.serve("/rc", "application/json", "{\"fbad_inter_organic\":\"fb-organic\","
                    + "\"fbad_inter_utm_medium_cpc\":\" fb-cpc \",\"admob_reward_organic\":\"rw-organic\"}");
            System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, server.url("/rc"));
            // As the start joins them: the ids are stored when remote config arrives.
            RemoteConfigUnit.initConfig(context, new RemoteConfigUnit.RemoteConfigReceiver() {
                @Override
                public void onInitComplete(boolean suc) {
                    done.set(true);
                }

                @Override
                public void onInitCompleteEx(FirebaseRemoteConfig rc) {
                    // onInitCompleteEx is the callback that receives the config object fetchIDs
                    // needs.
                    ADSIDsFetcher.fetchIDs(context, rc);
                }
            });
            // onInitComplete comes after onInitCompleteEx, as RemoteConfigUnitTest checks, so the
            // ids are stored once done is set.
            TestSupport.waitFor(done::get);
        }

        assertEquals("fb-cpc", sp.getString("sp_fbad_inter_utm_medium_cpc_unit_id", null));
        // The medium picks its own id; an id the config left empty gives the default.
        assertEquals("fb-cpc", ADSIDsFetcher.getADUnitID(context, "fbad", "inter", "default"));
        // admob_reward has no cpc id, so the default passed in is returned.
        assertEquals("default", ADSIDsFetcher.getADUnitID(context, "admob", "reward", "default"));

        // Campaign comes before medium; an "organic" medium counts as organic; then promo.
        sp.edit().putString("sp_utm_medium", "organic").commit();
        assertEquals("fb-organic", ADSIDsFetcher.getADUnitID(context, "fbad", "inter", "default"));
        assertEquals("rw-organic", ADSIDsFetcher.getADUnitID(context, "admob", "reward", "default"));
        sp.edit().putString("sp_promo", "p1").commit();
        // sp_promo gives promo_<value> and wins over the organic medium.
        assertEquals("promo_p1", ADSIDsFetcher.getCurrentTrafficSource(sp));
        sp.edit().putString("sp_utm_campaign", "spring").commit();
        // A campaign wins over both promo and medium and gives utm_campaign_<value>.
        assertEquals("utm_campaign_spring", ADSIDsFetcher.getCurrentTrafficSource(sp));
    }
}
