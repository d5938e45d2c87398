/*
 * Reads a stream that carries both audio and video. It keeps everything AudioFormat parses and
 * adds the width, height and quality label read from the same JSON object.
 */
package com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats;

import com.alibaba.fastjson.JSONObject;

public class AudioVideoFormat extends AudioFormat {
    
    private final Integer height;
    private final String qualityLabel;
    private final Integer width;
    
    public AudioVideoFormat(JSONObject object) {
        super(object);
        qualityLabel = object.getString("qualityLabel");
        width = object.getInteger("width");
        height = object.getInteger("height");
    }
    
    public Integer height() {
        return height;
    }
    
    public String qualityLabel() {
        return qualityLabel;
    }
    
    @Override
    public String type() {
        // BDJavaScriptInterface reports only formats of this class.
        return "audio/video";
    }
    
    public Integer width() {
        return width;
    }
    
}
