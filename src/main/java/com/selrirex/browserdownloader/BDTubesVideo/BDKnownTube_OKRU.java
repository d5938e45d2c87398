/*
 * Finds the HTML-escaped videos array embedded in an ok.ru page, unescapes it into JSON text and
 * wraps it in an object. It then reports each entry's url as mp4.
 */
package com.selrirex.browserdownloader.BDTubesVideo;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// \\&quot;videos\\&quot;:\[(.*)\]\,\\&quot;meta
public class BDKnownTube_OKRU extends BDKTURLFetcher {
    private static final Pattern mPattern =
            Pattern.compile("\\\\&quot;videos\\\\&quot;:\\[(.*)\\]\\,\\\\&quot;meta");

    public BDKnownTube_OKRU(String pageURL, BDKTURLFetcherResponse delegate) {
        super(pageURL, delegate);
    }

    @Override
    protected ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> parsePage(String page) {
        ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> list = new ArrayList<>();
        Matcher m = mPattern.matcher(page);
        // The greedy group runs to the last "],\&quot;meta" on the page.
        if (m.find()) {
            String unProcessed = m.group(1);
            // The first replace turns the escaped ampersand text into "&". The second turns
            // "\&quot;" into a quote, e.g. \&quot;url\&quot; becomes "url".
            unProcessed = unProcessed.replace("\\\\u0026", "&");
            unProcessed = unProcessed.replace("\\&quot;", "\"");
            // org.json accepts the unquoted key, so this parses as an object whose "videos" member
            // is the captured array.
            String jsonSimulated = "{videos:[" + unProcessed + "]}";
            try {
                JSONObject json = new JSONObject(jsonSimulated);
                JSONArray array = json.getJSONArray("videos");
                for (int i = 0; i < array.length(); i++) {
                    // Each element must be an object with a "url" string. Otherwise JSONException
                    // or ClassCastException ends the loop, and entries already added are kept.
                    JSONObject obj = (JSONObject) array.get(i);
                    list.add(new VideoDownloaderUtils.VideoURLSimpleItem(obj.getString("url"), "mp4"));
                }
            } catch (JSONException e) {
                // A parse failure leaves the list empty or partial rather than null, so the
                // callback is still called.
                e.printStackTrace();
            }
        }

        return list;
    }
}
