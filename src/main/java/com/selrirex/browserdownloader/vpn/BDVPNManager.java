/*
 * Presents a VPN manager whose constructor, lifecycle hooks and start and stop methods have empty
 * bodies, while both status checks return false, so callers always see a disconnected VPN.
 */
package com.selrirex.browserdownloader.vpn;

import android.app.Activity;

public class BDVPNManager {
    public final static String VPN_CODE = "VPN";
    public static final String VPN_NAME = "Secure VPN Server";

    public BDVPNManager(Activity activity, ChangeListener changeListener) {
    }

    public static void setNotificationActivityClass(Class<? extends Activity> notificationActivityClass) {
    }

    public static boolean isIsNeedToStartVPN() {
        return false;
    }

    public static boolean isIsConnected() {
        return false;
    }

    public void startRandomVPN(Activity activity) {
    }

    public void stopVPN() {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop() {
    }

    /**
     * Callback that receives a configuration string and a connected flag; the constructor accepts
     * one but keeps no reference to it.
     */
    public interface ChangeListener {
        void updateState(String Config, boolean isConnected);
    }

    /**
     * Pairs a host with a port; the constructor stores both as given, with no null or range check.
     */
    private static class VPNSimpleItem {

        protected int vpnPort;
        protected String vpnHost;

        public VPNSimpleItem(String vpnHost, int vpnPort) {

            this.vpnHost = vpnHost;
            this.vpnPort = vpnPort;
        }
    }
}
