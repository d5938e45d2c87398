package com.selrirex.browserdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ListView;

import com.selrirex.browserdownloader.View.BDWebView;
import com.android.providers.media.StandInMediaProvider;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A local HTTP server, the web engine's callbacks, and waiting while the main looper runs. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall time, not looper time. idle() runs only tasks already due, so
        // delayed posts need waitForAdvancing.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The looper always runs once before the check, so waitFor(() -> true) is exactly one
            // pass over due tasks.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first ListView in a view tree, such as a dialog's; its rows are laid out. */
    public static ListView findList(View view) {
        ListView list = (ListView) findView(view, ListView.class);
        // Rows come from the adapter and are laid out here, so they can be found or clicked; null
        // when the tree has no ListView.
        if (list != null) shadowOf(list).populateItems();
        return list;
    }

    /** The first view of the type in a view tree. */
    public static View findView(View view, Class<? extends View> type) {
        // Depth first, children in index order. The root itself counts; null when nothing matches.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Like waitFor, and the main looper's clock moves on 100 ms a round, for delayed posts. */
    public static void waitForAdvancing(BooleanSupplier condition) {
        waitFor(() -> {
            // For example, a 1 s delayed post needs about ten rounds, well inside waitFor's ten
            // seconds.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Registers the media provider stand-in, as a device has it. */
    public static void registerMediaStore() {
        org.robolectric.Robolectric.setupContentProvider(StandInMediaProvider.class, StandInMediaProvider.AUTHORITY);
    }

    /**
     * The web engine's part, which Robolectric's WebView leaves out: fetches the page the tab last
     * loaded and plays the callbacks a real engine makes: page started, each src= resource
     * requested through shouldInterceptRequest, page finished, the page's title, progress 100.
     * Returns the resources that were answered empty (blocked).
     */
    public static List<String> playPage(BDWebView view) throws IOException {
        String url = shadowOf(view).getLastLoadedUrl();
        String html;
        // A real HTTP fetch on the calling thread. An unreachable URL throws IOException out of
        // playPage before any callback runs.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> blocked = new ArrayList<>();
        // 10 at the start and 100 at the end, as an engine reports progress.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 10);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        // Only double-quoted src attributes are found. Single-quoted or unquoted ones, and
        // resources named in CSS or script, are never requested.
        Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(html);
        while (src.find()) {
            String resource = new URL(new URL(url), src.group(1)).toString();
            WebResourceResponse answer = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(resource));
            // Any non-null response counts as blocked, whatever its body.
            if (answer != null) blocked.add(resource);
        }
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        // .*? does not cross line breaks, so a title split over lines reports "" like a page with
        // no title.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title.find() ? title.group(1) : "");
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        // Work posted by the callbacks runs before callers read the screen.
        waitFor(() -> true);
        return blocked;
    }

    /**
     * isForMainFrame is false, so clients see every replayed request as a sub-resource GET with no
     * headers and no gesture.
     */
    public static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Serves fixed bodies on 127.0.0.1 and keeps the last request's headers and body per path. */
    public static class Server implements AutoCloseable {
        private final HttpServer server;
        /**
         * Only the last request per path is kept; hits counts all of them. Concurrent maps because
         * handlers run on pool threads while the test reads.
         */
        public final Map<String, Headers> requestHeaders = new ConcurrentHashMap<>();
        public final Map<String, String> requestBodies = new ConcurrentHashMap<>();
        public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

        public Server() throws IOException {
            this(0);
        }

        /** On the given port; 0 picks a free one. */
        public Server(int port) throws IOException {
            // Bound to loopback only; backlog 0 leaves the queue length to the system.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            // A cached pool, so concurrent requests do not wait on one another.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        public Server serve(String path, String contentType, String body) {
            return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public Server serve(final String path, final int status, final String contentType, final byte[] body) {
            // Contexts match by path prefix, so "/" also answers paths with no longer match.
            // Serving the same path twice throws IllegalArgumentException.
            server.createContext(path, exchange -> {
                requestHeaders.put(path, exchange.getRequestHeaders());
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                // The body is always read, so a GET leaves an empty string in requestBodies.
                try (InputStream in = exchange.getRequestBody()) {
                    requestBodies.put(path, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // A length of -1 sends no body; 0 would mean chunked. A 404 with new byte[0]
                // therefore answers with headers only.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            return this;
        }

        public int hits(String path) {
            AtomicInteger count = hits.get(path);
            // 0 for a path never requested.
            return count == null ? 0 : count.get();
        }

        public Server handle(String path, HttpHandler handler) {
            server.createContext(path, handler);
            return this;
        }

        public String url(String path) {
            // The port is read back from the socket, so this works after Server(0).
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Returns at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
