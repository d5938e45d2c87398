package com.selrirex.browserdownloader.Browser;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * What a BDWebView asks of the screen that shows it.
 */
public interface BrowserController {

    /** Load progress of the tab in front, 0 to 100. */
    void updateProgress(int progress);

    /** Title and address of the page in the tab in front. */
    void updateTitle(String title, String url);

    /** A page in the tab in front finished loading. */
    void onPageFinished();

    /** A page in the tab in front was started by the page itself, such as by a link click. */
    void onLinkClicked();

    /** A link or image under the finger was long-pressed. */
    void onLongPress(String url);

    /** A page opens a pop-up: resultMsg takes the new tab's WebView. */
    void onCreateView(WebView view, Message resultMsg);

    /**
     * A full-screen view from the page, with the orientation it asks for.
     */
    void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    /**
     * The custom view is to go away.
     */
    void onHideCustomView();

    /**
     * A file pick whose callback takes one Uri.
     */
    void openFileChooser(ValueCallback<Uri> uploadMsg);

    /**
     * A file pick whose callback takes an array of Uris, with the page's chooser parameters.
     */
    void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}
