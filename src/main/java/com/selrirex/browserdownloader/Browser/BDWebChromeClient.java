/*
 * Relays WebView chrome events to the BDWebView given at construction: load progress and page
 * titles go to its update methods, while popup windows, fullscreen custom views and file choosers
 * go to the controller returned by its getBrowserController(). Most of the overrides also call the
 * base implementation, and the custom-view handlers notify the controller before doing so.
 */
package com.selrirex.browserdownloader.Browser;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selrirex.browserdownloader.View.BDWebView;

public class BDWebChromeClient extends WebChromeClient {

    private BDWebView customWebView;

    public BDWebChromeClient(BDWebView customWebView) {
        this.customWebView = customWebView;
    }

    /**
     * Returning false tells WebView that no new window was created, so only popups opened by a
     * user gesture get a new view.
     */
    public boolean onCreateWindow(WebView webView, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        // WebView expects resultMsg to carry the new window back, so passing it on leaves that
        // delivery to the controller.
        if (isUserGesture) this.customWebView.getBrowserController().onCreateView(webView, resultMsg);
        return isUserGesture;
    }

    public void onCloseWindow(WebView webView) {
        super.onCloseWindow(webView);
    }

    /**
     * progress is the load progress, from 0 to 100.
     */
    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);
        // The progress value goes on to the view unchanged, so it keeps the 0 to 100 range.
        this.customWebView.update(progress);
    }

    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The title is paired with the URL the WebView reports at the moment the title arrives.
        this.customWebView.update(title, view.getUrl());
    }

    /**
     * This is the deprecated overload that also carries a requested orientation, and the
     * controller receives that orientation too.
     */
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, int requestedOrientation,
                                 CustomViewCallback customViewCallback) {
        customWebView.getBrowserController().onShowCustomView(view,
                requestedOrientation, customViewCallback);
        super.onShowCustomView(view, requestedOrientation, customViewCallback);
    }

    public void onShowCustomView(View view,
                                 CustomViewCallback customViewCallback) {
        customWebView.getBrowserController().onShowCustomView(view,
                customViewCallback);
        super.onShowCustomView(view, customViewCallback);
    }

    public void onHideCustomView() {
        customWebView.getBrowserController().onHideCustomView();
        super.onHideCustomView();
    }

    /**
     * The acceptType and capture arguments are dropped in these overloads, so the controller only
     * ever gets the single-Uri callback.
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        customWebView.getBrowserController().openFileChooser(uploadFile);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        customWebView.getBrowserController().openFileChooser(uploadFile);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType,
                                String capture) {
        customWebView.getBrowserController().openFileChooser(uploadFile);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        customWebView.getBrowserController().showFileChooser(filePathCallback, fileChooserParams);
        // Returning true tells WebView the app will answer filePathCallback, so the controller
        // must call it, even with null on cancel.
        return true;
    }

    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
}
