/*
 * Logs Firebase Analytics events for install attribution, a second app open and two button taps.
 * Each method gets the FirebaseAnalytics instance for the context, builds a Bundle of parameters
 * and logs it under one of the event names held in the static fields.
 */
package com.selrirex.browserdownloader.analytic;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEvents {

    protected static String INSTALL_EVENT = "install_event_utm";
    protected static String INSTALL_REFERRER = "install_referrer";
    protected static String SECOND_OPEN = "second_open";

    protected static String BTN_DOWNLOAD = "btn_download";
    protected static String BTN_VIDEOMANAGER = "btn_videomanager";


    /**
     * Logs the same event as the Bundle overload below, with the bundle built from the four
     * values. Callers that already hold attribution extras can pass them through that overload
     * instead.
     */
    public static void sendUTM(Context context, String source, String medium, String campaign_name, String gclid){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString("utm_source", source);
        bundle.putString("utm_campaign", campaign_name);
        bundle.putString("utm_medium", medium);
        bundle.putString("ref_gclid", gclid);
        mFirebaseAnalytics.logEvent(INSTALL_EVENT, bundle);
    }

    /**
     * Logs the caller's bundle unchanged under the install event, so its keys decide the event
     * parameters.
     */
    public static void sendUTM(Context context, Bundle bundle){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(INSTALL_EVENT, bundle);
    }

    public static void sendReferrer(Context context, String referrer){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString("b_referrer", referrer);

        mFirebaseAnalytics.logEvent(INSTALL_REFERRER, bundle);
    }

    /**
     * Logs the event with an empty bundle, so only the event name and its count carry information.
     * The two button events below do the same.
     */
    public static void sendSecondOpen(Context context){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();

        mFirebaseAnalytics.logEvent(SECOND_OPEN, bundle);
    }

    public static void sendBTNDownload(Context context){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();

        mFirebaseAnalytics.logEvent(BTN_DOWNLOAD, bundle);
    }

    public static void sendBTNVideoManager(Context context){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();

        mFirebaseAnalytics.logEvent(BTN_VIDEOMANAGER, bundle);
    }

}
