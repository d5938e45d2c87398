/*
 * Handles page events, navigation and resource requests for one BDWebView. Page start clears the
 * view's intercepted-URL list, and page finish turns image loading back on and refreshes the title
 * and URL. Each resource request goes through shouldInterceptRequest, which does one of three
 * things: answers with an AdsReplUnit response, returns an empty body for blocked hosts or ads, or
 * records the URL on the view before the WebView loads it normally. The proxy values stored by
 * setProxy are used twice: to build the ad-replacement proxy item, and to answer the proxy host's
 * auth challenge without a dialog. SSL, auth and resubmission dialogs appear only when the context
 * from IntentUnit is an Activity that is not finishing.
 */
package com.selrirex.browserdownloader.Browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.AdsReplUnit;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.Unit.IntentUnit;
import com.selrirex.browserdownloader.View.BDWebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BDWebViewClient extends WebViewClient {
    /**
     * Proxy settings start as empty or zero and change only through setProxy; an empty host means
     * no proxy sign-in in onReceivedHttpAuthRequest.
     */
    private String currentProxyHost = "";
    private int currentProxyPort = 0;
    private String currentProxyUser = "";
    private String currentProxyPass = "";

    private Context context;
    private BDWebView webView;
    private String webViewUA = "";
    private int mPagesLoaded=0;
    /**
     * Ad-blocking switch, set by enableAdBlock and read for each intercepted request.
     */
    private boolean enable = true;
    /**
     * True when AdBlock whitelists the last top-level URL, which turns off ad blocking for its
     * requests; volatile because shouldInterceptRequest reads it on a WebView worker thread while
     * other threads write it.
     */
    private volatile boolean white = false;
    private AdBlock adBlock;
    private String mYTAudioURL = "";
    private String mYTVideoURL = "";

    public BDWebViewClient(BDWebView webView) {
        this.webView = webView;
        this.context = webView.getContext();
        // Keeps the AdBlock reference the view returns at construction time.
        this.adBlock = webView.getAdBlock();
        this.white = false;
        this.enable = true;
        webViewUA = webView.getSettings().getUserAgentString();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Marks the view as loading this URL; onPageFinished sets the flag back to true.
        webView.setPageFinished(false, url);
        webView.onPageStarted();

        // A null or empty title is replaced by the untitled string resource; onPageFinished
        // repeats this check once the final title is known.
        if (view.getTitle() != null && !view.getTitle().isEmpty()) {
            webView.update(view.getTitle(), url);
        } else {
            webView.update(context.getString(R.string.album_untitled), url);
        }

        mYTAudioURL = "";
        mYTVideoURL = "";

        // The intercepted list is per page. It is emptied on each start and refilled by
        // shouldInterceptRequest, and because clearing is posted, it runs after any additions
        // already queued.
        clearURLList();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Turns automatic image loading back on if it was off when the page finished.
        if (!webView.getSettings().getLoadsImagesAutomatically()) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }

        if (view.getTitle() != null && !view.getTitle().isEmpty()) {
            webView.update(view.getTitle(), url);
        } else {
            webView.update(context.getString(R.string.album_untitled), url);
        }

        // A foreground view redraws at once with invalidate; otherwise postInvalidate queues the
        // redraw through the message loop.
        if (webView.isForeground()) {
            webView.invalidate();
        } else {
            webView.postInvalidate();
        }

        webView.setPageFinished(true, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true cancels the navigation, so URLs with this prefix are dropped without any
        // action.
        if (url.startsWith("snssdk")) {
            return true;
        }

        // Opens the email intent that IntentUnit builds from the parsed address, then reloads the
        // current page and cancels the navigation.
        if (url.startsWith("mailto:")) {
            Intent intent = IntentUnit.getEmailIntent(MailTo.parse(url));
            context.startActivity(intent);
            view.reload();
            return true;
        }

        // Adding CATEGORY_BROWSABLE and clearing the component and selector keeps the intent from
        // launching a specific component named in the URI. If parsing or starting fails, control
        // falls to the checks below.
        if (url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // fall through to the default handling
            }
        }

        // Such URLs are left to the WebView, returning before the whitelist check, so white keeps
        // its previous value.
        if (BrowserUnit.isFBVideoURL(url) && url.contains("?refsrc=")) {
            return false;
        }

        // Every other navigation recomputes white, which decides whether ads are blocked for the
        // requests that follow.
        white = adBlock.isWhite(url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Posts to the view so interceptedURL runs on its thread, because callers run on the
     * request-interception thread.
     */
    private void addURLToList(final String url, final String interceptedContentType) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.interceptedURL(url, interceptedContentType, false);
            }
        });
    }

    private void clearURLList() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearURLList();
            }
        });
    }

    /**
     * Plain substring matching, so a listed string counts anywhere in the URL, including its path
     * or query.
     */
    private boolean isBadURL(String url) {
        if (url.contains("adsco.re")) {
            return true;
        }

        if (url.contains("ashamparm.site")) {
            return true;
        }

        if (url.contains("ampallall.site")) {
            return true;
        }

        return false;
    }

    private WebResourceResponse getDisabledYoutubeResponse() {
        AssetManager am = context.getAssets();
        InputStream inputStream = null;
        String html = "";

        try {
            StringBuilder buf = new StringBuilder();
            inputStream = am.open("yterror.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str).append("\n");
            }

            html = buf.toString();
        } catch (IOException e) {
            e.printStackTrace();
            html = "Youtube access is denied via our proxies due to google policy. Please use non proxy mode to visit Youtube.";
        }

        return new WebResourceResponse(
            "text/html",
            "UTF-8",
            new ByteArrayInputStream(html.getBytes())
        );
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The bad-host result is computed first but applied after the replacement branch, so a URL
        // needing replacement gets replaced even if it also matches a bad host.
        boolean isBad = isBadURL(request.getUrl().toString());

        // Flagged URLs are rewritten and answered by AdsReplUnit with a BDProxyItem built from the
        // current proxy fields; the other constructor arguments are fixed values.
        if (AdsReplUnit.isNeedReplace(request.getUrl().toString())) {
            return AdsReplUnit.getHTTPReplAdsResponse(
                AdsReplUnit.replaceAdsURL(request.getUrl().toString()),
                    new BDProxyItem(
                            context,
                        currentProxyHost,
                        currentProxyPort,
                        currentProxyUser,
                        currentProxyPass,
                        "0",
                        "",
                            100
                    )
            );
        }

        // Blocks with an empty text/plain body when the host is bad, or when blocking is on, the
        // page is not whitelisted and AdBlock marks the URL as an ad. For example, with enable
        // false a listed ad still loads, but a bad host is still blocked.
        if ((enable && !white && adBlock.isAd(request.getUrl().toString())) || isBad) {
            return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                new ByteArrayInputStream("".getBytes())
            );
        } else {
            // Allowed requests are recorded and logged, then the default handling returns null, so
            // the WebView fetches them itself.
            String currentURL = request.getUrl().toString();
            processRequest(currentURL);
            Log.d("BDWebViewClient", currentURL);
            return super.shouldInterceptRequest(view, request);
        }
    }

    private void processRequest(String url) {
        // data: URLs are not added to the url list
        if (url.startsWith("data:")) {
            return;
        }

        // Recorded with an empty content type.
        addURLToList(url, "");
    }

    /*
     * Show an {@link AlertDialog} when the webpage
     * requests the form to be resubmitted.
     */
    @Override
    public void onFormResubmission(WebView view,
                                   final Message dontResend,
                                   final Message resend) {
        // Needs an Activity context from IntentUnit. If it is null, not an Activity, or finishing,
        // no dialog appears and neither message is sent.
        Context currentContext = IntentUnit.getContext();
        if (currentContext != null) {
            final boolean isActivity = currentContext instanceof Activity;
            if (isActivity) {
                if (!((Activity) currentContext).isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
                    // The dialog cannot be cancelled by back press, so it closes only through a
                    // button, and each button sends one of the two messages.
                    builder.setCancelable(false);
                    builder.setTitle(R.string.dialog_title_resubmission);
                    builder.setMessage(R.string.dialog_content_resubmission);
                    builder.setPositiveButton(R.string.dialog_button_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resend.sendToTarget();
                                }
                            });
                    builder.setNegativeButton(R.string.dialog_button_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dontResend.sendToTarget();
                                }
                            });
                    builder.create().show();
                }
            }
        }
    }

    /*
     * Show an {@link AlertDialog} when the webpage
     * SSL certificate could not be verified.
     */
    @Override
    public void onReceivedSslError(WebView view,
                                   final SslErrorHandler handler,
                                   final SslError error) {
        // Uses the same context check as form resubmission, but every path decides: the user picks
        // proceed or cancel, or the error is cancelled at the end.
        Context currentContext = IntentUnit.getContext();
        if (currentContext != null) {
            final boolean isActivity = currentContext instanceof Activity;
            if (isActivity) {
                if (!((Activity) currentContext).isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.dialog_title_warning);
                    builder.setMessage(R.string.dialog_content_ssl_error);
                    builder.setPositiveButton(R.string.dialog_button_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                }
                            });
                    builder.setNegativeButton(R.string.dialog_button_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                }
                            });
                    builder.create().show();
                    // Returning leaves the decision to the dialog; without this, the cancel below
                    // would reject the certificate before the user answers.
                    return;
                }
            }
        }
        handler.cancel();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors are only logged; no error page or retry follows.
        Log.d("WebViewClient_ERROR", "Code=" + errorCode + " " + description + " URL=" + failingUrl);
    }

    /*
     * Show an AlertDialog when the webpage
     * requests authentication.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          final HttpAuthHandler handler,
                                          String host,
                                          String realm) {
        Context currentContext = IntentUnit.getContext();
        if (currentContext != null) {
            final boolean isActivity = currentContext instanceof Activity;
            if (isActivity) {
                if (!((Activity) currentContext).isFinishing()) {
                    // A challenge from the configured proxy host gets the stored credentials with
                    // no dialog; an empty proxy host never matches, so every other challenge asks
                    // the user.
                    if (!currentProxyHost.equals("") && host.equals(currentProxyHost)) {
                        handler.proceed(currentProxyUser, currentProxyPass);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.dialog_title_sign_in);
                        LayoutInflater inflater = LayoutInflater.from(currentContext);
                        LinearLayout layout = (LinearLayout) inflater.inflate(
                                R.layout.dialog_sign_in, null, false);
                        final EditText userEdit = layout
                                .findViewById(R.id.dialog_sign_in_username);
                        final EditText passEdit = layout
                                .findViewById(R.id.dialog_sign_in_password);
                        // Keeps the password field in the default typeface while the
                        // transformation masks what is typed.
                        passEdit.setTypeface(Typeface.DEFAULT);
                        passEdit.setTransformationMethod(new PasswordTransformationMethod());
                        builder.setView(layout);
                        builder.setPositiveButton(R.string.dialog_button_positive,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both values are trimmed, so leading or trailing spaces
                                        // are not sent.
                                        String user = userEdit.getText().toString().trim();
                                        String pass = passEdit.getText().toString().trim();
                                        handler.proceed(user, pass);
                                    }
                                });
                        builder.setNegativeButton(R.string.dialog_button_negative,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.cancel();
                                    }
                                });
                        builder.create().show();
                    }
                    // Returns so the cancel below does not run; the proxy or the dialog decides.
                    return;
                }
            }
        }
        // Reached only without a usable Activity; then the request is refused, even from the proxy
        // host.
        handler.cancel();
    }

    private boolean isYoutubeURL(String url) {
        return false;
    }

    public void enableAdBlock(boolean enable) {
        // Affects requests intercepted after the call; a whitelisted page still skips blocking.
        this.enable = enable;
    }

    /**
     * The host must not be null, since the auth callback calls equals on it; an empty host turns
     * off automatic proxy sign-in.
     */
    public void setProxy(String currentProxyHost, int currentProxyPort, String currentProxyUser, String currentProxyPass) {
        this.currentProxyHost = currentProxyHost;
        this.currentProxyPort = currentProxyPort;
        this.currentProxyUser = currentProxyUser;
        this.currentProxyPass = currentProxyPass;
    }

    public void updateWhite(boolean b) {
        // Overrides the whitelist result until the next navigation through
        // shouldOverrideUrlLoading recomputes it.
        white = b;
    }
}
