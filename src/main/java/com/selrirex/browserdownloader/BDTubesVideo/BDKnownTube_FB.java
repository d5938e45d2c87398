/*
 * Takes a Facebook page's og:video meta tag value, decodes its HTML entities and reports it as one
 * mp4 URL.
 */
package com.selrirex.browserdownloader.BDTubesVideo;

import android.text.Html;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BDKnownTube_FB extends BDKTURLFetcher {
    /**
     * Needs property before content and double quotes. The lazy group stops at the first closing
     * quote, and only the first match is used.
     */
    private static final Pattern mPattern =
            Pattern.compile("property=\"og:video\" content=\"(.*?)\"");

    public BDKnownTube_FB(String pageURL, BDKTURLFetcherResponse delegate) {
        super(pageURL, delegate);
    }

    @Override
    protected ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> parsePage(String page) {
        ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> list = new ArrayList <>();
        Matcher m = mPattern.matcher(page);
        if (m.find()) {
            String unProcessed = m.group(1);
            // fromHtml decodes entities in the attribute, e.g. "&amp;" becomes "&".
            String bestURL = Html.fromHtml(unProcessed).toString();
            // The "mp4" format is fixed and is not checked against the URL.
            list.add (new VideoDownloaderUtils.VideoURLSimpleItem(bestURL,"mp4"));
        }
        // With no tag the list is empty, and the callback still receives it.
        return list;
    }
}
