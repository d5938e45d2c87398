/*
 * Robolectric tests of ProxyListFetcher and of the ProxyListUtils pickers. The fetcher builds a
 * proxy list from a preset JSON list, or from comma-separated lines fetched from a URL when the
 * preset has no entries. Each fetch runs the task, waits for it, and returns the first list passed
 * to its callback, or null if none came. In each list delivered here, the first entry is a free,
 * disabled one with an empty host that stands for no proxy.
 */
package com.selrirex.browserdownloader.ProxyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selrirex.browserdownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProxyListFetcherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the list from the callback's first call, or null when the task never called back.
     */
    private ArrayList<BDProxyItem> fetch(String presetList, String url) throws Exception {
        final ArrayList<ArrayList<BDProxyItem>> delivered = new ArrayList<>();
        ProxyListFetcher fetcher = new ProxyListFetcher();
        fetcher.setContext(context);
        fetcher.setFbProxyList(presetList);
        fetcher.setOnFetchProxies(delivered::add);
        fetcher.execute(url);
        // Blocks for up to ten seconds until the task's background part is done.
        fetcher.get(10, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> true);
        return delivered.isEmpty() ? null : delivered.get(0);
    }

    @Test
    public void remoteJsonListComesBeforeTheUrl() throws Exception {
        // The URL points at a port with nothing listening, so every entry must come from the
        // preset list.
        ArrayList<BDProxyItem> list = fetch(
                "{\"list\":[\"10.0.0.1,3128,u,p,DE,Germany,50,0\",\"10.0.0.2,x,,,US, ,abc\"]}", "http://127.0.0.1:1/none");

        // Two preset lines plus the leading no-proxy entry.
        assertEquals(3, list.size());
        BDProxyItem none = list.get(0);
        assertEquals("", none.getProxyHost());
        assertEquals("0", none.getCountryCode());
        assertEquals("Disabled", none.getCountryName());
        assertTrue(none.isFree());

        // Line fields are host, port, user, password, country code, country name, chance and free
        // flag; a flag of 0 makes this entry not free.
        BDProxyItem de = list.get(1);
        assertEquals("10.0.0.1", de.getProxyHost());
        assertEquals(3128, de.getProxyPort());
        assertEquals("u", de.getProxyUser());
        assertEquals("p", de.getProxyPass());
        assertEquals("Germany", de.getCountryName());
        assertEquals(50, de.getProxyChance());
        assertFalse(de.isFree());

        // A bad port falls back to 8765, a bad chance to 100; no free field means free; no name
        // shows the code.
        BDProxyItem us = list.get(2);
        assertEquals(8765, us.getProxyPort());
        assertEquals(100, us.getProxyChance());
        assertTrue(us.isFree());
        assertEquals("US", us.getCountryName());
    }

    @Test
    public void lineFormatFromTheUrlAndAShortLine() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.serve("/pr.txt", "text/plain", "10.0.0.3,8080,,,FR,France,20,1\r\n10.0.0.4,8080,,,NL,Netherlands\r\n")
                    .serve("/short.txt", "text/plain", "10.0.0.3,8080,,,FR,France\n\n10.0.0.5,8080\n")
                    .serve("/missing.txt", 404, "text/plain", new byte[0]);

            // An empty remote list falls through to the URL.
            ArrayList<BDProxyItem> list = fetch("{\"list\":[]}", server.url("/pr.txt"));
            // The preset list is empty, so the URL's two lines are used, plus the no-proxy entry.
            assertEquals(3, list.size());
            assertEquals("France", list.get(1).getCountryName());
            assertEquals(20, list.get(1).getProxyChance());
            // The second line has only six fields and is still kept.
            assertEquals("NL", list.get(2).getCountryCode());

            // A blank line, or one with fewer than six fields, is skipped; the rest are kept.
            list = fetch("", server.url("/short.txt"));
            assertEquals(2, list.size());
            assertEquals("France", list.get(1).getCountryName());
            // A 404 gives no callback at all, so fetch returns null rather than an empty list.
            assertNull(fetch("", server.url("/missing.txt")));
        }
    }

    @Test
    public void listUtilsPickByCountryAndFreeChance() {
        BDProxyItem none = new BDProxyItem(context, "", 0, "", "", "0", "", 100);
        BDProxyItem de1 = new BDProxyItem(context, "h1", 1, "", "", "DE", "Germany", 100);
        BDProxyItem de2 = new BDProxyItem(context, "h2", 1, "", "", "DE", "Germany", 100);
        BDProxyItem us = new BDProxyItem(context, "h3", 1, "", "", "US", "USA", 100);
        ArrayList<BDProxyItem> all = new ArrayList<>(Arrays.asList(none, de1, de2, us));

        // One entry per country code in list order, so the second DE entry is dropped.
        assertEquals(Arrays.asList(none, de1, us), ProxyListUtils.getUniqueCountries(all));
        assertSame(us, ProxyListUtils.getRandomProxyForCountryCode(all, "US"));

        // Only the no-proxy entry is free, and it comes first, so a pick past it finds no free one.
        ArrayList<BDProxyItem> lockedAfterFree = new ArrayList<>(Arrays.asList(de1, none));
        for (int i = 0; i < 20; i++) {
            // Repeated because the pick is random; every run must still return the free entry.
            assertSame(none, ProxyListUtils.getPreferProxy(lockedAfterFree));
        }
        ArrayList<BDProxyItem> noFree = new ArrayList<>(Arrays.asList(de1, us));
        // With no free entry there is nothing to prefer, so null comes back.
        assertNull(ProxyListUtils.getPreferProxy(noFree));
    }
}
