/*
 * Receives the video URL list a fetcher parsed from a page; the list may be empty.
 */
package com.selrirex.browserdownloader.BDTubesVideo;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils;

import java.util.ArrayList;

public interface BDKTURLFetcherResponse {
    void onFetchURLs (ArrayList<VideoDownloaderUtils.VideoURLSimpleItem>list);
}
