/*
 * Contract for an album entry that exposes a view, a title, a cover bitmap, an integer flag and
 * activate/deactivate calls.
 */
package com.selrirex.browserdownloader.Browser;

import android.graphics.Bitmap;
import android.view.View;

public interface AlbumController {

    String getAlbumTitle();

    View getAlbumView();

    void setAlbumTitle(String title);

    void setAlbumCover(Bitmap favicon);

    int getFlag();

    void setFlag(int flag);
    
    void activate();
    
    void deactivate();
}
