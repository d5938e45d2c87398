package com.selrirex.browserdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** A local HTTP server for the tests, and waiting while the main looper runs. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Serves fixed bodies on 127.0.0.1 and keeps the last request's headers and body per path. */
    public static class Server implements AutoCloseable {
        private final HttpServer server;
        public final Map<String, Headers> requestHeaders = new ConcurrentHashMap<>();
        public final Map<String, String> requestBodies = new ConcurrentHashMap<>();
        public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

        public Server() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        public Server serve(String path, String contentType, String body) {
            return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public Server serve(final String path, final int status, final String contentType, final byte[] body) {
            server.createContext(path, exchange -> {
                requestHeaders.put(path, exchange.getRequestHeaders());
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                try (InputStream in = exchange.getRequestBody()) {
                    requestBodies.put(path, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            return this;
        }

        public int hits(String path) {
            AtomicInteger count = hits.get(path);
            return count == null ? 0 : count.get();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
