package com.selrirex.browserdownloader.BDVideoDownloader.youtube.model;

import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.quality.AudioQuality;

/**
 * A format's itag number, with the audio quality the well-known itags carry; a format whose config
 * names no audio quality falls back to it.
 */
public class Itag {
    private final int id;

    public Itag(int id) {
        this.id = id;
    }

    public AudioQuality audioQuality() {
        // Only these itags give a known quality; any other number gives unknown.
        switch (id) {
            case 18:
            case 139:
            case 249:
            case 250:
                return AudioQuality.low;
            case 22:
            case 140:
            case 251:
                return AudioQuality.medium;
            case 141:
                return AudioQuality.high;
            default:
                return AudioQuality.unknown;
        }
    }
}
