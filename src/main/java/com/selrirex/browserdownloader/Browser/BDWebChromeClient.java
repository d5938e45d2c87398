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

    private BDWebView BDWebView;

    public BDWebChromeClient(BDWebView customWebView) {
        this.BDWebView = customWebView;
    }

    /**
     * Returning false tells WebView that no new window was created, so only popups opened by a
     * user gesture get a new view.
     */
    public boolean onCreateWindow(WebView webView, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        if (isUserGesture) this.BDWebView.getBrowserController().onCreateView(webView, resultMsg);
        return isUserGesture;
    }

    public void onCloseWindow(WebView webView) {
        super.onCloseWindow(webView);
    }

    /**
     * paramInt is the load progress, from 0 to 100.
     */
    public void onProgressChanged(WebView view, int paramInt) {
        super.onProgressChanged(view, paramInt);
        this.BDWebView.update(paramInt);
    }

    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        this.BDWebView.update(title, view.getUrl());
    }

    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, int requestedOrientation,
                                 CustomViewCallback customViewCallback) {
        BDWebView.getBrowserController().onShowCustomView(view,
                requestedOrientation, customViewCallback);
        super.onShowCustomView(view, requestedOrientation, customViewCallback);
    }

    public void onShowCustomView(View view,
                                 CustomViewCallback customViewCallback) {
        BDWebView.getBrowserController().onShowCustomView(view,
                customViewCallback);
        super.onShowCustomView(view, customViewCallback);
    }

    public void onHideCustomView() {
        BDWebView.getBrowserController().onHideCustomView();
        super.onHideCustomView();
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        BDWebView.getBrowserController().openFileChooser(uploadFile);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        BDWebView.getBrowserController().openFileChooser(uploadFile);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType,
                                String capture) {
        BDWebView.getBrowserController().openFileChooser(uploadFile);
    }

    /**
     * Returning true commits this client to eventually call filePathCallback.onReceiveValue, with
     * null on cancel, or WebView will not open another chooser.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        BDWebView.getBrowserController().showFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
}
