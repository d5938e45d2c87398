/*
 * Holds one audio stream entry parsed from a JSON object. The parent class reads the shared
 * fields, and this class adds sample rate, average bitrate and a quality level. The quality level
 * is parsed from the last underscore-separated part of the "audioQuality" string. When no level
 * can be parsed, the getter falls back to the quality held by the inherited itag.
 */
package com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats;

import com.alibaba.fastjson.JSONObject;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.quality.AudioQuality;

public class AudioFormat extends Format {
    
    private final AudioQuality audioQuality;
    private final Integer audioSampleRate;
    private final Integer averageBitrate;
    
    public AudioFormat(JSONObject object) {
        super(object);
        audioSampleRate = object.getInteger("audioSampleRate");
        averageBitrate = object.getInteger("averageBitrate");
        AudioQuality audioQuality;
        if (object.containsKey("audioQuality")) {
            // Only the last underscore-separated part is used: "AUDIO_QUALITY_MEDIUM" becomes
            // "medium", which is AudioQuality.medium.
            String[] splitted = object.getString("audioQuality").split("_");
            String unit = splitted[splitted.length - 1].toLowerCase();
            try {
                audioQuality = AudioQuality.valueOf(unit);
            } catch (IllegalArgumentException e) {
                // A suffix that matches no constant leaves the level null, so audioQuality() uses
                // its fallback.
                audioQuality = null;
            }
        } else {
            audioQuality = null;
        }
        this.audioQuality = audioQuality;
    }
    
    public AudioQuality audioQuality() {
        // Returns the parsed level when there is one, otherwise the itag's audioQuality().
        return audioQuality == null ? itag.audioQuality() : audioQuality;
    }
    
    public Integer audioSampleRate() {
        return audioSampleRate;
    }
    
    public Integer averageBitrate() {
        return averageBitrate;
    }
    
    @Override
    public String type() {
        return "audio";
    }
    
}
