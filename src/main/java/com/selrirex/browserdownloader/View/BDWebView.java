/*
 * A WebView that serves as one browser tab. It turns on JavaScript and wide viewport, wires its
 * own web view client, chrome client, script bridge and gesture listener, and forwards progress,
 * titles, page finishes and link clicks to the BrowserController only while in the foreground.
 * Intercepted media URLs go to VideoDetector under this view's hash key, with the latest page URL,
 * title and finished state. The loadedByApp flag is set by loads the app starts and cleared in
 * onPageStarted, which tells those apart from navigation the page triggers.
 */
package com.selrirex.browserdownloader.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDetector;
import com.selrirex.browserdownloader.Browser.AdBlock;
import com.selrirex.browserdownloader.Browser.AlbumController;
import com.selrirex.browserdownloader.Browser.BDGestureListener;
import com.selrirex.browserdownloader.Browser.BDJavaScriptInterface;
import com.selrirex.browserdownloader.Browser.BDWebChromeClient;
import com.selrirex.browserdownloader.Browser.BDWebViewClient;
import com.selrirex.browserdownloader.Browser.BrowserController;
import com.selrirex.browserdownloader.R;

/**
 * One browser tab. Its requests and the injected script's reports go to VideoDetector under the
 * tab's own key, with the page's address and title.
 */
public class BDWebView extends WebView implements AlbumController {
    /** Marks the app's own script, which loadUrl runs in the page instead of loading. */
    private static final String JS_PREFIX = "bdjsi_javascript:";
    /**
     * Used when the sp_user_agent preference is "1".
     */
    private static final String DESKTOP_UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/119.0.6045.163 Safari/537.36";

    private final BrowserController browserController;
    private final VideoDetector videoDetector;
    private final AdBlock adBlock;
    private final BDWebViewClient webViewClient;
    private final GestureDetector gestureDetector;
    /**
     * Captured before initPreferences can overwrite it, so switching back to mobile restores the
     * view's original agent.
     */
    private final String mobileUA;

    /**
     * albumTitle, pageURL and pageFinished hold the latest state the clients reported and are sent
     * with every intercepted URL.
     */
    private String albumTitle;
    private String pageURL = "";
    private boolean pageFinished = false;
    private boolean foreground = false;
    /**
     * True from an app-started load until the next onPageStarted.
     */
    private boolean loadedByApp = false;
    private int flag = 0;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "AddJavascriptInterface"})
    public BDWebView(Context context, BrowserController browserController, VideoDetector videoDetector) {
        super(context);
        this.browserController = browserController;
        this.videoDetector = videoDetector;
        this.albumTitle = context.getString(R.string.album_untitled);
        this.adBlock = new AdBlock(context);
        // Read before initPreferences below replaces the agent string.
        this.mobileUA = getSettings().getUserAgentString();

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With this on, window.open requests reach the chrome client's onCreateWindow instead of
        // loading in place.
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        initPreferences();

        // The client reads the ad blocker and the user agent, so it comes after them.
        webViewClient = new BDWebViewClient(this);
        setWebViewClient(webViewClient);
        setWebChromeClient(new BDWebChromeClient(this));
        // Page scripts reach the bridge as window.BDJSI.
        addJavascriptInterface(new BDJavaScriptInterface(this), "BDJSI");

        gestureDetector = new GestureDetector(context, new BDGestureListener(this));
        // Returning false lets the WebView still handle scrolling and taps; the detector only
        // watches the events.
        setOnTouchListener((View v, android.view.MotionEvent event) -> {
            gestureDetector.onTouchEvent(event);
            return false;
        });
    }

    /**
     * Applies the user agent and cookie settings; called again after they change.
     */
    public void initPreferences() {
        Context context = getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String ua = sp.getString(context.getString(R.string.sp_user_agent), "0");
        // Any value other than "1", including the default "0", gives the mobile agent.
        getSettings().setUserAgentString("1".equals(ua) ? DESKTOP_UA : mobileUA);
        boolean cookies = sp.getBoolean(context.getString(R.string.sp_cookies), true);
        CookieManager.getInstance().setAcceptCookie(cookies);
        // Third-party cookies for this view follow the same switch.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, cookies);
    }

    public BrowserController getBrowserController() {
        return browserController;
    }

    public BDWebViewClient getBDWebViewClient() {
        return webViewClient;
    }

    public AdBlock getAdBlock() {
        return adBlock;
    }

    public int getHashKey() {
        // Returns the same value on every call for this object, so sendURLToProcess and
        // clearURLList reach the same entries.
        return hashCode();
    }

    @Override
    public void loadUrl(String url) {
        // Text after the prefix runs as script, e.g. "bdjsi_javascript:foo()" runs "foo()". That
        // is not a navigation, so loadedByApp stays unchanged.
        if (url.startsWith(JS_PREFIX)) {
            evaluateJavascript(url.substring(JS_PREFIX.length()), null);
        } else {
            loadedByApp = true;
            // Whitelist status is computed for this URL before loading, so the client applies it
            // to the new page's requests.
            webViewClient.updateWhite(adBlock.isWhite(url));
            super.loadUrl(url);
        }
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        // Marks the load as app-started so onPageStarted does not report it as a link click.
        loadedByApp = true;
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void goBack() {
        // Back navigation counts as app-started too.
        loadedByApp = true;
        super.goBack();
    }

    /** Load progress from the chrome client. */
    public void update(int progress) {
        // Background tabs do not move the shared progress bar.
        if (foreground) browserController.updateProgress(progress);
    }

    /** Title and address from the clients. */
    public void update(String title, String url) {
        // Stored even in the background so the tab list and the detector have the current title.
        albumTitle = title;
        if (foreground) browserController.updateTitle(title, url);
    }

    /**
     * A finished page gets the app's script, which reports the page's videos through BDJSI.
     */
    public void setPageFinished(boolean finished, String url) {
        pageFinished = finished;
        pageURL = url;
        if (finished) {
            // Sent through loadUrl: text carrying JS_PREFIX runs as script and does not count as a
            // navigation.
            loadUrl(BDJavaScriptInterface.getInterceptJSCode());
            if (foreground) browserController.onPageFinished();
        }
    }

    /**
     * A page the app did not load itself was started by the page, such as by a link click.
     */
    public void onPageStarted() {
        // Example: loadUrl sets the flag, so the next start reports nothing and clears it. A later
        // link click then starts with the flag false, and onLinkClicked fires.
        if (!loadedByApp && foreground) browserController.onLinkClicked();
        loadedByApp = false;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void interceptedURL(String url, String contentType, boolean isFromBDJSI) {
        // Adds this tab's key and page state so the detector can group URLs per tab and page.
        videoDetector.sendURLToProcess(getHashKey(), url, contentType, isFromBDJSI, pageFinished, pageURL, albumTitle);
    }

    public void clearURLList() {
        videoDetector.clearURLList(getHashKey());
    }

    /**
     * Offers the link or image under the finger to the browser.
     */
    public void onLongPress() {
        HitTestResult result = getHitTestResult();
        // getExtra holds the link or image address; null means there is nothing to offer.
        if (result == null || result.getExtra() == null) return;
        int type = result.getType();
        if (type == HitTestResult.SRC_ANCHOR_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                || type == HitTestResult.IMAGE_TYPE) {
            // For an image inside a link, getExtra gives the image's address rather than the
            // link's.
            browserController.onLongPress(result.getExtra());
        }
    }

    @Override
    public String getAlbumTitle() {
        return albumTitle;
    }

    @Override
    public View getAlbumView() {
        return this;
    }

    @Override
    public void setAlbumTitle(String title) {
        albumTitle = title;
    }

    @Override
    public void setAlbumCover(Bitmap favicon) {
        // The tab list shows titles only.
    }

    @Override
    public int getFlag() {
        return flag;
    }

    @Override
    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public void activate() {
        foreground = true;
        // WebView.onResume and onPause resume and pause this view's page processing along with the
        // foreground flag.
        onResume();
    }

    @Override
    public void deactivate() {
        foreground = false;
        onPause();
    }
}
