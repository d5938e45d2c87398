/*
 * Offers static calls to prepare, start and stop a local VPN; each returns at once and ignores its
 * arguments.
 */
package com.selrirex.browserdownloader.vpn;

import android.app.Activity;
import android.content.Context;

public class BDLocalVPN {
    public static void prepareAndStartLocalVPN(Activity activity, int request_vpn_connect) {
        return;
    }

    public static void startLocalVPN(Context context) {
        return;
    }

    public static void stopLocalVPN(Context context) {
        return;
    }
}
