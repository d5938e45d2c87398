package com.selrirex.browserdownloader.Unit;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.selrirex.browserdownloader.Browser.IOUtils;
import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Ad requests that are fetched by the app itself in place of the page's request, through the
 * proxy in use, so the ad sees the same address as the page.
 */
public class AdsReplUnit {
    /**
     * Pairs of the ad URL a page requests and the URL fetched in its place.
     */
    private static final String[][] REPLACEMENTS = {
            {"http://pagead2.googlesyndication.com/", "https://pagead2.googlesyndication.com/"},
            {"http://www.googletagservices.com/", "https://www.googletagservices.com/"},
    };

    public static boolean isNeedReplace(String url) {
        for (String[] pair : REPLACEMENTS) {
            // A case-sensitive prefix match; a null url throws.
            if (url.startsWith(pair[0])) return true;
        }
        return false;
    }

    public static String replaceAdsURL(String url) {
        for (String[] pair : REPLACEMENTS) {
            if (url.startsWith(pair[0])) return pair[1] + url.substring(pair[0].length());
        }
        return url;
    }

    /**
     * Fetches the URL, through the proxy when it has a host, with its user and password when set.
     * Returns null on any failure, so the WebView loads the request as usual.
     */
    public static WebResourceResponse getHTTPReplAdsResponse(String url, BDProxyItem proxyItem) {
        HttpURLConnection connection = null;
        try {
            // A proxy with an empty host counts as no proxy and connects directly.
            if (proxyItem != null && !TextUtils.isEmpty(proxyItem.getProxyHost())) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxyItem.getProxyHost(), proxyItem.getProxyPort()));
                connection = (HttpURLConnection) new URL(url).openConnection(proxy);
                if (!TextUtils.isEmpty(proxyItem.getProxyUser())) {
                    String auth = proxyItem.getProxyUser() + ":" + proxyItem.getProxyPass();
                    // Basic credentials are "user:pass" in Base64; NO_WRAP keeps a line break out
                    // of the header value.
                    connection.setRequestProperty("Proxy-Authorization",
                            "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
                }
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }
            // Any status other than 200 returns null, so the WebView makes the request itself.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            String mimeType = "text/plain";
            String encoding = "UTF-8";
            String contentType = connection.getContentType();
            if (contentType != null) {
                // "text/javascript; charset=ISO-8859-1" gives mime "text/javascript" and encoding
                // "ISO-8859-1"; 8 is the length of "charset=".
                String[] parts = contentType.split(";");
                mimeType = parts[0].trim();
                for (String part : parts) {
                    if (part.trim().toLowerCase().startsWith("charset=")) encoding = part.trim().substring(8);
                }
            }
            InputStream body;
            try (InputStream in = connection.getInputStream()) {
                // Read fully into memory because the finally block disconnects before the WebView
                // reads the body.
                body = new ByteArrayInputStream(IOUtils.readFully(in));
            }
            return new WebResourceResponse(mimeType, encoding, body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
