/*
 * Downloads a page over HTTP and hands its body to a subclass parser, whose list goes to a
 * registered callback. processURL calls fetchURLs with the stored URL on the calling thread, so it
 * blocks for the whole exchange. fetchURLs follows 301 and 302 Location headers, reads the body on
 * a 200 into one string and returns parsePage's list. Any other status, any exception, or too many
 * redirects gives null, and the callback is then skipped.
 */
package com.selrirex.browserdownloader.BDTubesVideo;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public abstract class BDKTURLFetcher {
    /**
     * Caps the loop at five connections. If all five answer with a redirect, the loop ends and
     * null is returned without requesting the last target.
     */
    private final int MAX_REDIRECTS = 5;
    private String pageURL;
    private BDKTURLFetcherResponse delegate;

    // follows up to MAX_REDIRECTS redirects, then parses the page body on HTTP 200
    protected ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> fetchURLs(String url) {
        int cntIteration = 0;
        String location = url;
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        while (cntIteration < MAX_REDIRECTS) {
            try {
                urlConnection = (HttpURLConnection) new URL(location).openConnection();
                urlConnection.connect();

                final int responseCode = urlConnection.getResponseCode();
                // Only 301 and 302 are followed. Other 3xx codes fall to the else branch and end
                // with null.
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    final String newLocation = urlConnection.getHeaderField("Location");
                    final URL base = new URL(location);
                    final URL next = new URL(base, newLocation);
                    location = next.toExternalForm();
                    cntIteration++;
                } else {
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader r = new BufferedReader(new InputStreamReader(in));
                        StringBuilder total = new StringBuilder();
                        // readLine drops line terminators, so the parser sees the whole page as
                        // one line with no separators.
                        for (String line; (line = r.readLine()) != null; ) {
                            total.append(line);
                        }
                        // The finally block still runs on this return, so the stream is closed and
                        // the connection released.
                        return parsePage(total.toString());
                    }
                    break;
                }
            } catch (Exception e) {
                // Malformed URLs and I/O failures both land here and make fetchURLs return null.
                break;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException ignored) {
                    }
                }
                // Runs after every pass, including redirects, so each hop opens a fresh
                // connection.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Gets the joined page body and returns the found video URLs; the subclasses here return an
     * empty list rather than null.
     */
    protected abstract ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> parsePage(String page);

    public BDKTURLFetcher(String url, BDKTURLFetcherResponse delegate) {
        this.pageURL = url;
        this.delegate = delegate;
    }

    /**
     * Reached only with a non-null list, so an empty result is still delivered.
     */
    protected void postProcess (ArrayList<VideoDownloaderUtils.VideoURLSimpleItem>list) {
        if(this.delegate != null) {
            this.delegate.onFetchURLs(list);
        }
    }

    public void processURL() {
        ArrayList<VideoDownloaderUtils.VideoURLSimpleItem>list = fetchURLs(pageURL);
        if (list != null) {
            postProcess (list);
        }
    }

    /**
     * Replaces the callback given to the constructor; null turns delivery off.
     */
    public void setOnFetchURLs(BDKTURLFetcherResponse delegate) {
        this.delegate = delegate;
    }
}
