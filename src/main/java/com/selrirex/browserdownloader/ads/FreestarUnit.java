/*
 * Exposes a static initialization entry point that takes a context and returns immediately.
 */
package com.selrirex.browserdownloader.ads;

import android.content.Context;

public class FreestarUnit {
    public static void initFreestar(Context context) {
    }
}
