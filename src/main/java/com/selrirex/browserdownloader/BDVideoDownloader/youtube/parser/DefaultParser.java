package com.selrirex.browserdownloader.BDVideoDownloader.youtube.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats.AudioFormat;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats.AudioVideoFormat;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the streaming formats out of a player config.
 */
public class DefaultParser {

    /**
     * The config's streamingData, directly or inside args.player_response (a JSON string): its
     * muxed "formats" as AudioVideoFormat and the audio-only "adaptiveFormats" as AudioFormat.
     * Formats without a plain url (ciphered ones) and video-only ones are left out.
     */
    public List<Format> parseFormats(JSONObject config) {
        List<Format> formats = new ArrayList<>();
        // fastjson returns null for a missing key, which sends the lookup on to args.
        JSONObject streamingData = config.getJSONObject("streamingData");
        if (streamingData == null && config.containsKey("args")) {
            String playerResponse = config.getJSONObject("args").getString("player_response");
            if (playerResponse != null) {
                // player_response is a JSON string, so it is parsed a second time.
                streamingData = JSON.parseObject(playerResponse).getJSONObject("streamingData");
            }
        }
        if (streamingData == null) {
            // No streaming data gives an empty list, never null.
            return formats;
        }

        JSONArray muxed = streamingData.getJSONArray("formats");
        for (int i = 0; muxed != null && i < muxed.size(); i++) {
            JSONObject json = muxed.getJSONObject(i);
            // Muxed formats without a url (ciphered ones) are dropped.
            if (json.containsKey("url")) formats.add(new AudioVideoFormat(json));
        }
        // Muxed formats come first in the list, then the audio-only ones.
        JSONArray adaptive = streamingData.getJSONArray("adaptiveFormats");
        for (int i = 0; adaptive != null && i < adaptive.size(); i++) {
            JSONObject json = adaptive.getJSONObject(i);
            String mimeType = json.getString("mimeType");
            // Only audio MIME types are kept, which drops the video-only adaptive formats.
            if (json.containsKey("url") && mimeType != null && mimeType.startsWith("audio/")) {
                formats.add(new AudioFormat(json));
            }
        }
        return formats;
    }
}
