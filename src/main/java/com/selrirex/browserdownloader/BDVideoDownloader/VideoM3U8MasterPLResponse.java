/*
 * Callback that receives the stream items found by the playlist parser task.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import java.util.ArrayList;

public interface VideoM3U8MasterPLResponse {
    void M3U8MasterPLParserFinish(ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> output);
}
