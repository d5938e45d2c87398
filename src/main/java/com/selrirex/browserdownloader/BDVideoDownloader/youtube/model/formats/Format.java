/*
 * Base for one parsed streaming format. The constructor copies the itag, url and mimeType fields
 * from a fastjson object, and subclasses name the kind through type().
 */
package com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.formats;

import com.alibaba.fastjson.JSONObject;
import com.selrirex.browserdownloader.BDVideoDownloader.youtube.model.Itag;

/**
 * One streaming format of a player config: its itag, address and MIME type.
 */
public abstract class Format {

    protected final Itag itag;
    private final String url;
    private final String mimeType;

    protected Format(JSONObject object) {
        // fastjson's getIntValue gives 0 for a missing itag, which Itag maps to
        // AudioQuality.unknown.
        itag = new Itag(object.getIntValue("itag"));
        // getString is null for a missing key; DefaultParser only builds formats whose JSON has a
        // url.
        url = object.getString("url");
        mimeType = object.getString("mimeType");
    }

    public abstract String type();

    public String url() {
        return url;
    }

    public String mimeType() {
        return mimeType;
    }
}
