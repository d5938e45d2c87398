/*
 * Maps a page URL to one of the known site keys. It first looks for fixed substrings in the
 * lowercased URL. It then falls back to checking for a Facebook host with "watch/?v", "posts" or
 * "videos" in the URL, and otherwise returns KT_UNKNOWN.
 */
package com.selrirex.browserdownloader.BDTubesVideo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BDKnownTubes {
    public static final String KT_OKRU = "okru";
    public static final String KT_FB = "fbcom";
    public static final String KT_INSTAGRAM = "instagramcom";
    public static final String KT_UNKNOWN = "unknown";
    /**
     * Holds the recognised keys; KT_UNKNOWN is not among them.
     */
    public static final String knownTubes [] ={
        KT_OKRU,
        KT_FB,
        KT_INSTAGRAM
    };
    /**
     * Key to URL substrings, any one of which marks a URL as that site.
     */
    private static final Map<String, List<String>> knownTubesURLParts = new HashMap<>();
    static {
        knownTubesURLParts.put (KT_OKRU, new ArrayList<>(Arrays.asList(
                "ok.ru/videoembed"
        )));
        knownTubesURLParts.put(KT_FB, new ArrayList<>(Arrays.asList(
                "facebook.com/story",
                "facebook.com/watch/?v"
        )));
        knownTubesURLParts.put(KT_INSTAGRAM, new ArrayList<>(Arrays.asList(
                "instagram.com/p/"
        )));
    }

    public static String getKnownTubeFromURL(String url) {
        // url must be non-null; lowercasing makes the substring checks case-insensitive.
        String lc = url.toLowerCase();
        // HashMap iteration order is not defined, so if a URL contained parts of two sites, either
        // key could win.
        for (Map.Entry<String, List<String>> entry : knownTubesURLParts.entrySet()) {
            List<String> values = entry.getValue();
            for (int i = 0; i < values.size(); i++) {
                if (lc.contains(values.get(i))) {
                    return entry.getKey();
                }
            }
        }

        try {
            String host = new URL(lc).getHost();
            // && binds tighter than ||, so each host-and-path pair is tested on its own.
            if (host.contains("facebook") && lc.contains("watch/?v") ||
                    host.contains("facebook") && lc.contains("posts") ||
                    host.contains("facebook") && lc.contains("videos")) {
                return KT_FB;
            }
        } catch (MalformedURLException e) {
            // An unparseable URL skips the Facebook fallback and ends as unknown.
            e.printStackTrace();
        }

        return KT_UNKNOWN;
    }

}
