/*
 * Tests AdsReplUnit's ad-URL rewriting and its fetch through a proxy. A listed http ad URL is
 * marked for replacement and rewritten to https, and the https form is then not marked.
 * getHTTPReplAdsResponse runs against a local server acting as the proxy. The served Content-Type
 * is split into mime type and encoding, the body comes back unchanged, and the proxy credentials
 * arrive as a Basic Proxy-Authorization header.
 */
package com.selrirex.browserdownloader.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;
import com.selrirex.browserdownloader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AdsReplUnitTest {

    @Test
    public void listedAdUrlsAreFetchedThroughTheProxy() throws Exception {
        String listed = "http://pagead2.googlesyndication.com/pagead/show_ads.js";
        assertTrue(AdsReplUnit.isNeedReplace(listed));
        assertEquals("https://pagead2.googlesyndication.com/pagead/show_ads.js", AdsReplUnit.replaceAdsURL(listed));
        assertFalse(AdsReplUnit.isNeedReplace("https://pagead2.googlesyndication.com/pagead/show_ads.js"));

        try (TestSupport.Server proxy = new TestSupport.Server()) {
            proxy.serve("/ad.js", "application/javascript; charset=ISO-8859-1", "showAd();");
            int port = URI.create(proxy.url("/")).getPort();
            // User u and password p give the Basic credential for "u:p", which is the dTpw checked
            // below.
            BDProxyItem item = new BDProxyItem(RuntimeEnvironment.getApplication(), "127.0.0.1", port, "u", "p", "DE", "", 100);

            // The request reaches the local server under its path /ad.js, as the headers recorded
            // for that path show.
            WebResourceResponse answer = AdsReplUnit.getHTTPReplAdsResponse("http://ads.example/ad.js", item);
            assertEquals("application/javascript", answer.getMimeType());
            assertEquals("ISO-8859-1", answer.getEncoding());
            assertEquals("showAd();", new String(answer.getData().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("Basic dTpw", proxy.requestHeaders.get("/ad.js").getFirst("Proxy-Authorization"));

            // Anything but 200, or no answer at all, leaves the request to the WebView.
            assertNull(AdsReplUnit.getHTTPReplAdsResponse("http://ads.example/missing.js", item));
            BDProxyItem closed = new BDProxyItem(RuntimeEnvironment.getApplication(), "127.0.0.1", 1, "", "", "DE", "", 100);
            assertNull(AdsReplUnit.getHTTPReplAdsResponse("http://ads.example/ad.js", closed));
        }
    }
}
