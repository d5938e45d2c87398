package com.selrirex.browserdownloader.View;

/**
 * A downloaded video in the video manager: its title, its address (a file path, or a content
 * address from Android 10 on), its preview image's file name in the app's files, and its place.
 */
public class GridItem {
    /**
     * All four values are set once, in the constructor, and returned unchanged; nothing here
     * checks them for null or empty.
     */
    private final String title;
    private final String url;
    private final String filename;
    private final int ordinal;

    public GridItem(String title, String url, String filename, int ordinal) {
        this.title = title;
        this.url = url;
        this.filename = filename;
        this.ordinal = ordinal;
    }

    public String getTitle() {
        return title;
    }

    public String getURL() {
        return url;
    }

    public String getFilename() {
        return filename;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
