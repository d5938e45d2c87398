package com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.quality;

public enum VideoQuality {
    
    /**
     * Listed from highres down to tiny, with unknown and noVideo at the ends.
     */
    unknown, highres, hd2880p, hd2160, hd1440, hd1080, hd720, large, medium, small, tiny, noVideo
    
}
