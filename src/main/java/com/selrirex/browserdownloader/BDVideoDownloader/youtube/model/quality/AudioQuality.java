/*
 * Audio levels; the names match the lowercased suffixes AudioFormat parses.
 */
package com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.quality;

public enum AudioQuality {
    
    unknown, high, medium, low, noAudio;
    
    
}
