package com.selrirex.browserdownloader.View;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; a null context, such as a closed activity's, shows nothing.
 */
public class BDToast {

    public static void show(Context context, int stringResId) {
        // The check comes before getString, which would throw on a null context.
        if (context != null) show(context, context.getString(stringResId));
    }

    public static void show(Context context, String text) {
        if (context == null) return;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
