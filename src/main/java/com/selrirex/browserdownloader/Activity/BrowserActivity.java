/*
 * Runs the browser screen. Omnibox text is turned into an address or search and loaded in the tab
 * in front. The tabs (web pages and the video manager) live in the static BrowserContainer list,
 * and showAlbum attaches exactly one of them to contentFrame. A shared VideoDetector collects
 * videos per tab hash key; its handler and the local broadcast receiver keep the download button
 * count and any open found-videos list current, and startDownload hands a chosen video to
 * DownloadService. The chosen proxy in currentProxy is pushed to WebView's override, each tab's
 * client and the home page fetcher. Billing decides whether the ads exist, and afterAd holds the
 * action that waits on an interstitial.
 */
package com.selrirex.browserdownloader.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.selrirex.browserdownloader.BDVideoDownloader.VideoDetector;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderUtils.VideoURLItem;
import com.selrirex.browserdownloader.Browser.AlbumController;
import com.selrirex.browserdownloader.Browser.BrowserContainer;
import com.selrirex.browserdownloader.Browser.BrowserController;
import com.selrirex.browserdownloader.Browser.HomePageFetcher;
import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;
import com.selrirex.browserdownloader.ProxyUtils.ProxyListFetcher;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Service.ClearService;
import com.selrirex.browserdownloader.Service.DownloadService;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.Unit.IntentUnit;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.Unit.VideosUnit;
import com.selrirex.browserdownloader.View.BDRelativeLayout;
import com.selrirex.browserdownloader.View.BDToast;
import com.selrirex.browserdownloader.View.BDWebView;
import com.selrirex.browserdownloader.View.DLVideosListAdapter;
import com.selrirex.browserdownloader.View.ProxyListAdapter;
import com.selrirex.browserdownloader.ads.ADSUnit;
import com.selrirex.browserdownloader.ads.BDNativeAdFB;
import com.selrirex.browserdownloader.ads.CLCounter;
import com.selrirex.browserdownloader.ads.PurchaseUtils;
import com.selrirex.browserdownloader.ads.RewardAd;
import com.selrirex.browserdownloader.sbp.BillingProcessor;
import com.selrirex.browserdownloader.updater.BDUpdateChecker;
import com.selrirex.browserdownloader.analytic.FirebaseEvents;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The browser: the omnibox, the load progress and the tab in front, with the tabs kept in
 * BrowserContainer. A new tab shows the remotely configured home page.
 */
public class BrowserActivity extends BDBaseActivity implements BrowserController {
    /**
     * onActivityResult sends results for this code to the multi-file callback.
     */
    private static final int REQUEST_FILE_CHOOSER = 101;
    /**
     * Results for this code go to the single-Uri callback used by openFileChooser.
     */
    private static final int REQUEST_FILE_LEGACY = 102;
    /**
     * Used only to tag the single permission request made in askPermissions.
     */
    private static final int REQUEST_PERMISSIONS = 103;

    private EditText omnibox;
    private Button tabsButton;
    private Button downloadButton;
    private Button proxyButton;
    /**
     * Non-null only while the found-videos dialog is open; its dismiss listener resets it, so the
     * receiver skips the refresh when no list is shown.
     */
    private DLVideosListAdapter videosAdapter;
    private ProgressBar progressBar;
    private FrameLayout contentFrame;

    /**
     * Null before the first tab is shown and briefly inside removeAlbum while the front tab is
     * being replaced.
     */
    private AlbumController currentAlbumController = null;
    private VideoDetector videoDetector;
    private HomePageFetcher homePageFetcher;
    /**
     * Starts empty, gets the no-proxy entry in fetchProxyList, and is then replaced as a whole by
     * the fetched list.
     */
    private ArrayList<BDProxyItem> proxyList = new ArrayList<>();
    /**
     * Null means tabs connect directly; applyProxy is the only place that changes it.
     */
    private BDProxyItem currentProxy = null;

    private BillingProcessor billingProcessor;
    /**
     * Shared by the back button and the proxy list; null when the product is owned or neither
     * placement is configured, and showInterstitial then runs the waiting action at once.
     */
    private ADSUnit interAd;
    private ADSUnit linkAd;
    private BDNativeAdFB nativeAd;
    /**
     * The action to run once the shown interstitial closes or fails; runAfterAd consumes it
     * exactly once.
     */
    private Runnable afterAd;
    /**
     * Time in milliseconds of the last proxy-list interstitial shown; starting at 0 lets the first
     * opening pass the delay check.
     */
    private long lastProxyListAd = 0;

    /**
     * Non-null while a page's full-screen view is shown; back and a second full-screen request
     * both check it.
     */
    private View customView;
    private FrameLayout fullscreenHolder;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The pending multi-file upload callback; it must be answered, with files or null, before it
     * is dropped.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMsg;

    /**
     * Bound to the main looper so VideoDetector messages sent from other threads update the button
     * on the UI thread; any other message code is ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == VideoDetector.VDT_UPDATE_VIDEOSCOUNT) {
                updateVideosCount();
            }
        }
    };

    /**
     * Download progress updates the found-videos lists; a finished download, the video manager.
     */
    private final BroadcastReceiver videosReceiver = new BroadcastReceiver() {
        // Only the two actions registered in onCreate arrive here, so the else branch handles the
        // videos-count action.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VideosUnit.VU_DOWNLOADPROGRESS_KEY.equals(intent.getAction())) {
                String url = intent.getStringExtra(VideosUnit.VU_DOWNLOADPROGRESS_URL);
                int progress = intent.getIntExtra(VideosUnit.VU_DOWNLOADPROGRESS_P, 0);
                boolean changed = false;
                // Every web tab is asked, since the progress is stored per tab hash key and the
                // same address may be listed in several tabs.
                for (AlbumController controller : BrowserContainer.list()) {
                    if (controller instanceof BDWebView) {
                        // The |= operator does not short-circuit, so every tab is updated even
                        // after one has reported a change.
                        changed |= videoDetector.updateDownloadProgress(((BDWebView) controller).getHashKey(), url, progress);
                    }
                }
                if (changed && videosAdapter != null) videosAdapter.notifyDataSetChanged();
            } else {
                // Each open video manager tab is refreshed so the finished file appears.
                for (AlbumController controller : BrowserContainer.list()) {
                    if (controller instanceof BDRelativeLayout) ((BDRelativeLayout) controller).refresh();
                }
                // The purchase flow opens after a finished download only when remote config asks
                // for it and the product is not owned.
                if (RemoteConfigUnit.getShowPurchaseAfterDownload(BrowserActivity.this) && !PurchaseUtils.isPurchased(BrowserActivity.this)) {
                    startPurchase();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the layout first is needed: every findViewById below depends on it.
        setContentView(R.layout.main_browser);
        // IntentUnit keeps this activity as its context; onResume sets it again and onDestroy
        // clears it only if it is still this one.
        IntentUnit.setContext(this);

        omnibox = findViewById(R.id.main_omnibox_input);
        tabsButton = findViewById(R.id.main_omnibox_tabs);
        progressBar = findViewById(R.id.main_progress_bar);
        contentFrame = findViewById(R.id.main_content);

        omnibox.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Matches the keyboard's Go action or a hardware Enter key-down; the matching key-up
            // falls through and returns false.
            if (actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String query = omnibox.getText().toString().trim();
                if (!query.isEmpty()) {
                    loadQuery(query);
                }
                // The event is consumed even for an empty query, so Enter on an empty box does
                // nothing else.
                return true;
            }
            return false;
        });
        tabsButton.setOnClickListener(v -> showTabs());
        findViewById(R.id.main_settings_btn).setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
        downloadButton = findViewById(R.id.main_download_btn);
        downloadButton.setOnClickListener(v -> {
            FirebaseEvents.sendBTNDownload(this);
            showVideosList();
        });
        proxyButton = findViewById(R.id.main_proxy_btn);
        proxyButton.setOnClickListener(v -> showProxyList());
        // The no-proxy entry is added here so the proxy dialog has a row even before the fetch
        // returns.
        fetchProxyList();
        IntentFilter filter = new IntentFilter(VideosUnit.VU_DOWNLOADPROGRESS_KEY);
        filter.addAction(VideosUnit.VU_VIDEOSCOUNT_KEY);
        // Registered here and unregistered in onDestroy; the receiver's loop reads videoDetector,
        // which is assigned just below.
        LocalBroadcastManager.getInstance(this).registerReceiver(videosReceiver, filter);

        // One shared detector receives this activity's handler, which it messages when a tab's
        // video count changes.
        videoDetector = VideoDetector.getInstance(this, handler);
        videoDetector.start();

        homePageFetcher = new HomePageFetcher(this);
        // Prepared before the first tab is added below, since a tab opened without an address asks
        // this fetcher for the home page.
        homePageFetcher.prepareHP(this);

        // Counter, billing and ads are set up before the first tab, so its page events find the ad
        // state ready.
        CLCounter.init(this);
        initBilling();
        initAds();

        // BrowserContainer is static, so tabs left by an earlier instance (for example after
        // recreate) are dropped and the first tab starts a fresh list.
        BrowserContainer.clear();
        Uri data = getIntent().getData();
        // An address in the launching intent opens in the first tab; with none, the tab shows the
        // home page.
        addAlbum(data != null ? data.toString() : null, true);

        // The check answers later, so the dialog is skipped when the activity is already
        // finishing.
        new BDUpdateChecker(this, currentProxy, (needUpdate, currentVersion, serverVersion) -> {
            if (needUpdate && !isFinishing()) offerUpdate();
        }).execute(BDUpdateChecker.BDU_APK_FILENAME);
        askPermissions();
    }

    /**
     * Asks for what the notifications need from Android 13, and the public folders up to Android 9.
     */
    private void askPermissions() {
        // On API 33 and up this is POST_NOTIFICATIONS, on API 28 and below WRITE_EXTERNAL_STORAGE,
        // and on API 29 to 32 nothing is asked.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.POST_NOTIFICATIONS
                : Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
        // Nothing is requested when the permission is already granted.
        if (permission != null && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, REQUEST_PERMISSIONS);
        }
    }

    private void offerUpdate() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update_download, (d, which) ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BDUpdateChecker.BDU_APK_URL))))
                .setNegativeButton(R.string.dialog_button_negative, null)
                .show();
    }

    /**
     * The owned state comes from billing: listed among the owned products, or just bought.
     */
    private void initBilling() {
        // The product ID is read once here and used by both the purchase callback and the
        // owned-products check.
        final String productId = PurchaseUtils.getCurrentProductID(this);
        billingProcessor = new BillingProcessor(this, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String purchasedId) {
                // A purchase of any other product leaves the state alone; runOnUiThread is used
                // because setPurchased touches views.
                if (productId.equals(purchasedId)) runOnUiThread(() -> setPurchased(true));
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                runOnUiThread(() -> BDToast.show(BrowserActivity.this, getString(R.string.purchase_error, errorCode)));
            }

            @Override
            public void onBillingInitialized() {
                // Once billing is ready, the owned list decides the state; a list without the
                // product calls setPurchased(false), which starts the native ad.
                billingProcessor.listOwnedProducts(owned -> runOnUiThread(() -> setPurchased(owned.contains(productId))));
            }

            @Override
            public void onInitSKUPrices(String id, String price) {
            }

            @Override
            public void onInitSKUPrices(BillingProcessor.MBSKUDetails mbskuDetails) {
            }
        });
        // Nothing above reaches the store until this call; onBillingInitialized follows from it.
        billingProcessor.initialize();
    }

    private void startPurchase() {
        String productId = PurchaseUtils.getCurrentProductID(this);
        // PurchaseUtils decides whether the same product ID is sold as a subscription or a
        // one-time purchase.
        if (PurchaseUtils.isSubscription()) {
            billingProcessor.subscribe(this, productId);
        } else {
            billingProcessor.purchase(this, productId);
        }
    }

    /**
     * Owning the product lifts the ads; premium proxies follow the stored state. The native ad
     * starts only once billing has said the product is not owned.
     */
    private void setPurchased(boolean purchased) {
        // Stored first, so isPurchased checks elsewhere (showInterstitial, the dialogs) see the
        // new state at once.
        PurchaseUtils.setPurchased(this, purchased);
        // Owning removes the native ad view and drops both interstitials, so showInterstitial
        // afterwards just runs the waiting action.
        if (purchased) {
            if (nativeAd != null) nativeAd.destroyAd();
            ((ViewGroup) findViewById(R.id.fb_native_ad_container)).removeAllViews();
            nativeAd = null;
            interAd = null;
            linkAd = null;
        } else if (nativeAd == null && !isFinishing()) {
            nativeAd = new BDNativeAdFB(this, true);
            nativeAd.prepareAndShowAd();
        }
    }

    /**
     * The interstitials remote config asks for; none once the product is owned.
     */
    private void initAds() {
        // An owned product leaves both interstitials null.
        if (PurchaseUtils.isPurchased(this)) return;
        // One interstitial serves both the back button and the proxy list.
        if (RemoteConfigUnit.getShowBackAD(this) || RemoteConfigUnit.getProxyListAD(this)) {
            interAd = newInterstitial(RemoteConfigUnit.getCurrentADType(this));
        }
        if (RemoteConfigUnit.getShowLinkClickedAd(this) > 0) {
            String source = RemoteConfigUnit.getShowLinkClickedAdSource(this);
            // Any source value other than ADSUnit.ADTYPE_FBAD falls back to ADSUnit.ADTYPE_ADMOB.
            linkAd = newInterstitial(ADSUnit.ADTYPE_FBAD.equals(source) ? ADSUnit.ADTYPE_FBAD : ADSUnit.ADTYPE_ADMOB);
        }
    }

    /**
     * An interstitial that loads the next one when it closes, and then goes on with what waited.
     */
    private ADSUnit newInterstitial(String adType) {
        // Final so the listener can reload this same unit after it closes.
        final ADSUnit unit = new ADSUnit(this, adType, null);
        unit.setListener(new ADSUnit.OnADListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load still lets the waiting action go on; when nothing waits, afterAd
                // is null and nothing runs.
                runAfterAd();
            }

            @Override
            public void onAdClosed() {
                // The waiting action runs first, then the next ad starts loading so the unit is
                // ready for its next use.
                runAfterAd();
                unit.initAd();
            }

            @Override
            public void onAdLoaded() {
            }
        });
        // The first load starts here, so isLoaded can be true by the time the ad is wanted.
        unit.initAd();
        return unit;
    }

    private void runAfterAd() {
        // afterAd is cleared before the action runs, so an action that shows another ad and sets a
        // new afterAd is not wiped afterwards.
        Runnable then = afterAd;
        afterAd = null;
        if (then != null) then.run();
    }

    /**
     * Shows the interstitial when one is loaded and the product is not owned; then goes on. Returns
     * whether it was shown.
     */
    private boolean showInterstitial(ADSUnit unit, Runnable then) {
        // Without a unit, with the product owned, or with no ad loaded yet, the action runs right
        // away and the method returns false.
        if (unit != null && !PurchaseUtils.isPurchased(this) && unit.isLoaded()) {
            // Stored before showing, because the close or failure callback reads it.
            afterAd = then;
            unit.showInterstitial();
            return true;
        }
        if (then != null) then.run();
        return false;
    }

    @Override
    public void onPageFinished() {
        // Each finished page gives the native ad another chance to load and show.
        if (nativeAd != null) nativeAd.prepareAndShowAd();
    }

    /**
     * Counts the pages links start; at the configured count the link-click interstitial shows.
     */
    @Override
    public void onLinkClicked() {
        // Zero or less in remote config turns the feature off, as does a missing link ad.
        int maxCount = RemoteConfigUnit.getShowLinkClickedAd(this);
        if (maxCount <= 0 || linkAd == null) return;
        CLCounter.inc(this, maxCount);
        // The count is reset only when the ad actually showed, so an unloaded ad does not clear
        // the progress toward the next one.
        if (CLCounter.isCountReached(this, maxCount) && showInterstitial(linkAd, null)) {
            CLCounter.resetCount();
        }
    }

    /**
     * Back from settings: a new language recreates the screen; other settings reach the tabs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentUnit.setContext(this);
        // The flag is cleared before recreate so the new instance does not recreate again.
        if (IntentUnit.isLangChange()) {
            IntentUnit.setLangChange(false);
            // Returning skips the tab preference refresh, since recreate replaces the activity.
            recreate();
            return;
        }
        for (AlbumController controller : BrowserContainer.list()) {
            // Each web tab reads its settings again, so changes made in the settings screen take
            // effect without reloading.
            if (controller instanceof BDWebView) ((BDWebView) controller).initPreferences();
        }
    }

    /**
     * Leaving the app: ClearService clears what clear control chose and ends the process.
     */
    private void leave() {
        // The clearing work is queued before finish so it still runs after this screen is gone.
        ClearService.enqueueWork(this, new Intent(this, ClearService.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // The native ad is destroyed and the receiver unregistered before the static tab list is
        // emptied.
        if (nativeAd != null) nativeAd.destroyAd();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(videosReceiver);
        BrowserContainer.clear();
        currentAlbumController = null;
        // Cleared only if still this activity, so a newer instance that has already set itself
        // keeps its context.
        if (IntentUnit.getContext() == this) {
            IntentUnit.setContext(null);
        }
        super.onDestroy();
    }

    public AlbumController getCurrentAlbumController() {
        return currentAlbumController;
    }

    /**
     * Loads the omnibox text, an address or a search, in the tab in front.
     */
    public void loadQuery(String query) {
        String url = BrowserUnit.queryWrapper(this, query);
        // When the front tab is the video manager or no tab is shown, the address opens in a new
        // front tab instead.
        if (currentAlbumController instanceof BDWebView) {
            ((BDWebView) currentAlbumController).loadUrl(url);
        } else {
            addAlbum(url, true);
        }
        // Focus is cleared so updateTitle can write the loaded address back into the omnibox.
        omnibox.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(omnibox.getWindowToken(), 0);
    }

    /**
     * A new tab with the address, or with the home page when url is null.
     */
    public BDWebView addAlbum(String url, boolean foreground) {
        BDWebView webView = newWebView();
        if (url != null) {
            webView.loadUrl(url);
        } else {
            loadHomePage(webView);
        }
        // The first tab is always shown; a background tab only changes the tab count.
        if (foreground || currentAlbumController == null) {
            showAlbum(webView);
        } else {
            updateTabsCount();
        }
        return webView;
    }

    /**
     * A new tab in BrowserContainer, with the proxy in use.
     */
    private BDWebView newWebView() {
        // The detector is passed to each tab so its found videos are kept under that tab's hash
        // key.
        BDWebView webView = new BDWebView(this, this, videoDetector);
        // The proxy is set before the tab joins the list, so even its first request uses the
        // current route.
        setProxy(webView);
        BrowserContainer.add(webView);
        return webView;
    }

    private void setProxy(BDWebView webView) {
        if (currentProxy == null) {
            // An empty host and port 0 stand for a direct connection.
            webView.getBDWebViewClient().setProxy("", 0, "", "");
        } else {
            webView.getBDWebViewClient().setProxy(currentProxy.getProxyHost(), currentProxy.getProxyPort(),
                    currentProxy.getProxyUser(), currentProxy.getProxyPass());
        }
    }

    /**
     * Until the list arrives, only the no-proxy entry is offered.
     */
    private void fetchProxyList() {
        // Its country code "0" is what the dialog treats as the no-proxy row.
        proxyList.add(new BDProxyItem(this, "", 0, "", "", "0", "", 100));
        ProxyListFetcher fetcher = new ProxyListFetcher();
        fetcher.setContext(this);
        fetcher.setFbProxyList(RemoteConfigUnit.getProxyList(this));
        // The callback replaces the list as a whole; if it never fires, only the no-proxy row
        // remains.
        fetcher.setOnFetchProxies(proxies -> proxyList = proxies);
        fetcher.execute(RemoteConfigUnit.getProxyListURL(this));
    }

    /**
     * The proxy list: the no-proxy entry turns the proxy off; a free, unlocked or purchased entry
     * is applied; a locked premium one offers a reward ad that unlocks it for an hour.
     */
    private void showProxyList() {
        // Remote config gives the delay in seconds; for example 30 becomes 30000 ms.
        long delay = RemoteConfigUnit.getProxyListADDelay(this) * 1000;
        if (RemoteConfigUnit.getProxyListAD(this) && System.currentTimeMillis() - lastProxyListAd > delay) {
            // The time is recorded only when the ad actually showed; otherwise the dialog opens at
            // once through the action and the next opening tries again.
            if (showInterstitial(interAd, this::showProxyListDialog)) lastProxyListAd = System.currentTimeMillis();
        } else {
            showProxyListDialog();
        }
    }

    private void showProxyListDialog() {
        // Captured when the dialog opens, so a purchase made while it is shown only counts on the
        // next opening.
        final boolean purchased = PurchaseUtils.isPurchased(this);
        final RewardAd rewardAd = new RewardAd(this);
        final ProxyListAdapter adapter = new ProxyListAdapter(this, proxyList, rewardAd, this, purchased);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.proxy_list_title)
                .setView(listView)
                .create();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            BDProxyItem item = (BDProxyItem) adapter.getItem(position);
            // The no-proxy row is checked first, before its free or unlocked flags.
            if (item.getCountryCode().equals("0")) {
                applyProxy(null);
            } else if (item.isFree() || item.isUnlockededNow() || purchased) {
                applyProxy(item);
            } else {
                // A locked premium row is not applied here; the reward ad gets the adapter and
                // item to unlock it.
                rewardAd.showAd(adapter, item);
            }
            // The dialog closes whichever row was chosen.
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Routes the tabs through the proxy, or directly with null: WebView's proxy override, each
     * tab's client (its proxy sign-in answer and ad fetches), the home page fetch and the button.
     */
    private void applyProxy(BDProxyItem item) {
        currentProxy = item;
        // Older WebView builds without proxy override skip this block and keep only the per-tab
        // client settings below.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            if (item == null) {
                // Runnable::run runs the completion on the calling thread; the completion itself
                // does nothing.
                ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> { });
            } else {
                ProxyConfig config = new ProxyConfig.Builder()
                        .addProxyRule(item.getProxyHost() + ":" + item.getProxyPort()).build();
                ProxyController.getInstance().setProxyOverride(config, Runnable::run, () -> { });
            }
        }
        // Existing tabs are updated too, not only the ones opened after this.
        for (AlbumController controller : BrowserContainer.list()) {
            if (controller instanceof BDWebView) setProxy((BDWebView) controller);
        }
        homePageFetcher.setCurrentProxyItem(item);
        // The button shows the country name in use, or the off label with no proxy.
        proxyButton.setText(item == null ? getString(R.string.proxy_button_off) : item.getCountryName());
    }

    /**
     * Called when a reward unlock ends: the proxy is switched off if it is the one in use.
     */
    public void disableProxy(BDProxyItem item) {
        // Compared by identity, so only the very item in use switches the proxy off.
        if (currentProxy == item) {
            applyProxy(null);
            BDToast.show(this, R.string.proxy_disabled_notice);
        }
    }

    private void loadHomePage(final BDWebView webView) {
        // The fetcher's callback may arrive off the UI thread, and WebView must be touched on it.
        homePageFetcher.loadHP(this, content -> runOnUiThread(() -> {
            // Base64 keeps characters such as # and % in the HTML from being read as URL syntax by
            // loadData.
            String encoded = Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING);
            webView.loadData(encoded, "text/html; charset=utf-8", "base64");
        }));
    }

    public void showAlbum(AlbumController controller) {
        // Showing the tab already in front does not deactivate it.
        if (currentAlbumController != null && currentAlbumController != controller) {
            currentAlbumController.deactivate();
        }
        contentFrame.removeAllViews();
        View view = controller.getAlbumView();
        // A view can have one parent only; addView would throw if it were still attached
        // elsewhere.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        contentFrame.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The front tab is set before activate, so callbacks from it already see it as current.
        currentAlbumController = controller;
        controller.activate();

        // Only web tabs carry an address and progress; the video manager shows its title, an empty
        // omnibox and a hidden progress bar.
        if (controller instanceof BDWebView) {
            BDWebView webView = (BDWebView) controller;
            updateTitle(webView.getAlbumTitle(), webView.getUrl());
            updateProgress(webView.getProgress());
        } else {
            updateTitle(controller.getAlbumTitle(), "");
            updateProgress(100);
        }
        // Tab count, video count and native ad all follow each change of the front tab.
        updateTabsCount();
        updateVideosCount();
        if (nativeAd != null) nativeAd.prepareAndShowAd();
    }

    /**
     * Closes a tab; the one beside it comes to the front, or a new one when it was the last.
     */
    public void removeAlbum(AlbumController controller) {
        int index = BrowserContainer.indexOf(controller);
        // A controller not in the list is ignored.
        if (index < 0) return;
        // Read before removal, since the removed tab is no longer in the list afterwards.
        boolean wasCurrent = controller == currentAlbumController;
        BrowserContainer.remove(controller);
        if (wasCurrent) {
            currentAlbumController = null;
            contentFrame.removeAllViews();
            // With no tab left, a fresh home page tab takes its place.
            if (BrowserContainer.size() == 0) {
                addAlbum(null, true);
            } else {
                // The tab that moved into the same index is shown, or the new last one; with [A,
                // B, C], closing B shows C, and closing C shows B.
                showAlbum(BrowserContainer.get(Math.min(index, BrowserContainer.size() - 1)));
            }
        } else {
            updateTabsCount();
        }
    }

    private void updateTabsCount() {
        // The button text is the number of open tabs, video manager included.
        tabsButton.setText(String.valueOf(BrowserContainer.size()));
    }

    /**
     * The download button shows how many videos the tab in front has found.
     */
    private void updateVideosCount() {
        int count = 0;
        // The video manager tab has no videos, so its count is 0.
        if (currentAlbumController instanceof BDWebView) {
            count = videoDetector.getDownloadItemsForTab(((BDWebView) currentAlbumController).getHashKey()).size();
        }
        downloadButton.setText(String.valueOf(count));
    }

    /**
     * The found-videos list: the video manager and remove-ads rows, then the tab's videos.
     */
    private void showVideosList() {
        ArrayList<VideoURLItem> items = new ArrayList<>();
        // The first row always opens the video manager; the file type string is the marker the
        // click handler matches.
        items.add(new VideoURLItem("", "", 0, "vui_video_manager", null));
        if (!PurchaseUtils.isPurchased(this)) {
            // The remove-ads row appears only while the product is not owned.
            items.add(new VideoURLItem("", "", 0, "vui_remove_ads", null));
        }
        if (currentAlbumController instanceof BDWebView) {
            items.addAll(videoDetector.getDownloadItemsForTab(((BDWebView) currentAlbumController).getHashKey()));
        }
        // Stored in the field so the broadcast receiver can refresh the progress shown in this
        // list.
        videosAdapter = new DLVideosListAdapter(this, items);
        ListView listView = new ListView(this);
        listView.setAdapter(videosAdapter);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dl_videos_title)
                .setView(listView)
                .setOnDismissListener(d -> videosAdapter = null)
                .create();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            VideoURLItem item = items.get(position);
            if (item.getVideoFileType().equals("vui_video_manager")) {
                dialog.dismiss();
                openVideoManager();
            } else if (item.getVideoFileType().equals("vui_remove_ads")) {
                dialog.dismiss();
                startPurchase();
            } else {
                // A video row starts the download without closing the dialog, so the list keeps
                // showing its progress.
                startDownload(item);
            }
        });
        dialog.show();
    }

    /**
     * The video manager tab comes to the front, a new one when none is open.
     */
    private void openVideoManager() {
        FirebaseEvents.sendBTNVideoManager(this);
        // An existing video manager tab is reused, so this path never opens a second one.
        for (AlbumController controller : BrowserContainer.list()) {
            if (controller instanceof BDRelativeLayout) {
                showAlbum(controller);
                return;
            }
        }
        BDRelativeLayout videoManager = new BDRelativeLayout(this);
        BrowserContainer.add(videoManager);
        showAlbum(videoManager);
    }

    /**
     * The name a video is saved under: from the page title for m4s and mpd, otherwise from the
     * address, with a playlist saved as mp4.
     */
    public static String getOutFileName(VideoURLItem item) {
        String type = item.getVideoFileType();
        // For m4s and mpd the name comes from the title instead of the address.
        if (type.equals(VideoDownloaderUtils.VIDEO_FILE_TYPE_M4S) || type.equals(VideoDownloaderUtils.VIDEO_FILE_TYPE_MPD)) {
            return item.getVideoOutFileNameFromTitle();
        }
        String name = item.getVideoOutFileName();
        // Every "m3u8" in the name is replaced, so "clip.m3u8" is saved as "clip.mp4".
        return type.equals(VideoDownloaderUtils.VIDEO_FILE_TYPE_M3U8) ? name.replace("m3u8", "mp4") : name;
    }

    /**
     * Hands the video to DownloadService, with the page's address as referer and its cookies.
     */
    private void startDownload(VideoURLItem item) {
        // An empty stored folder falls back to the writable folder VideoDownloaderUtils picks.
        String folder = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.sp_videodirectory), "");
        if (TextUtils.isEmpty(folder)) {
            folder = VideoDownloaderUtils.getWritableFolder(this);
        }
        // Only a web tab gives a referer; without one the cookies extra is null as well.
        String referer = currentAlbumController instanceof BDWebView ? ((BDWebView) currentAlbumController).getUrl() : null;
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(DownloadService.DS_START_DOWNLOAD);
        intent.putExtra("videoURL", item.getVideoURL());
        intent.putExtra("downloadPath", folder);
        intent.putExtra("videoOutFileName", getOutFileName(item));
        intent.putExtra("fileType", item.getVideoFileType());
        intent.putExtra("requestReferer", referer);
        // The cookies are those WebView holds for the page's address, so the download request
        // carries the page's session.
        intent.putExtra("requestCookies", referer == null ? null : CookieManager.getInstance().getCookie(referer));
        startService(intent);
    }

    private void showTabs() {
        final ListView listView = new ListView(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.tabs_title)
                .setView(listView)
                .setPositiveButton(R.string.tabs_new_tab, (d, which) -> addAlbum(null, true))
                .create();
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The adapter reads the live tab list, so notifyDataSetChanged after a close shows
                // the new count.
                return BrowserContainer.size();
            }

            @Override
            public Object getItem(int position) {
                return BrowserContainer.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows get fresh listeners on each bind, since their controller changes
                // with position.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(BrowserActivity.this).inflate(R.layout.tab_list_item, parent, false);
                final AlbumController controller = BrowserContainer.get(position);
                TextView title = row.findViewById(R.id.tab_item_title);
                title.setText(controller.getAlbumTitle());
                // The tab in front is shown in bold.
                title.setTypeface(null, controller == currentAlbumController ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
                row.setOnClickListener(v -> {
                    showAlbum(controller);
                    dialog.dismiss();
                });
                row.findViewById(R.id.tab_item_close).setOnClickListener(v -> {
                    // Closing keeps the dialog open; closing the last tab makes removeAlbum open a
                    // new home page tab, which the list then shows.
                    removeAlbum(controller);
                    notifyDataSetChanged();
                });
                return row;
            }
        });
        dialog.show();
    }

    @Override
    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // The bar hides at 100, so it shows only while a page is loading.
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateTitle(String title, String url) {
        setTitle(title);
        // The text is left alone while the user is typing in the omnibox.
        if (!omnibox.hasFocus()) {
            // A null address, a data: page such as the home page, and about:blank all show an
            // empty box.
            omnibox.setText(url == null || url.startsWith("data:") || url.equals("about:blank") ? "" : url);
        }
    }

    @Override
    public void onLongPress(final String url) {
        String[] items = {getString(R.string.menu_open_in_new_tab), getString(R.string.menu_copy_link)};
        new AlertDialog.Builder(this)
                .setTitle(url)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        // Opens in the background, so the current page stays in front.
                        addAlbum(url, false);
                    } else {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, url));
                        BDToast.show(this, R.string.toast_copy_successful);
                    }
                })
                .show();
    }

    /**
     * A pop-up opens in a new tab in front, which the message hands to the page.
     */
    @Override
    public void onCreateView(WebView view, Message resultMsg) {
        // Without a message nothing is created.
        if (resultMsg == null) return;
        BDWebView webView = newWebView();
        showAlbum(webView);
        // The new tab is handed back through the transport, and sending the message lets the page
        // load into it.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(webView);
        resultMsg.sendToTarget();
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is applied before the view goes full screen; onHideCustomView
        // resets it.
        setRequestedOrientation(requestedOrientation);
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second full-screen view while one is shown is refused at once through its own
        // callback.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // A black holder over the decor view covers the whole window, toolbar included.
        fullscreenHolder = new FrameLayout(this);
        fullscreenHolder.setBackgroundColor(Color.BLACK);
        fullscreenHolder.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) getWindow().getDecorView()).addView(fullscreenHolder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView() {
        // Nothing is hidden when no full-screen view is shown.
        if (customView == null) return;
        ((FrameLayout) getWindow().getDecorView()).removeView(fullscreenHolder);
        fullscreenHolder.removeAllViews();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The orientation requested for full screen is released.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        customView = null;
        fullscreenHolder = null;
        // The page is told last, after the window is back to normal.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Only one legacy request is kept; a newer one replaces the old callback.
        this.uploadMsg = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_FILE_LEGACY);
    }

    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // A pending request is answered with null first, so it is not left unanswered when
        // replaced.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        // The picker intent comes from WebView's own parameters, such as the accepted types.
        Intent intent = fileChooserParams.createIntent();
        try {
            startActivityForResult(intent, REQUEST_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            // With no app to pick files, the page gets null and the callback is dropped.
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each callback is answered once and then cleared, so a later result cannot reach it
        // again.
        if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
            filePathCallback.onReceiveValue(chosenUris(resultCode, data));
            filePathCallback = null;
        } else if (requestCode == REQUEST_FILE_LEGACY && uploadMsg != null) {
            // A cancelled pick or no data answers null.
            uploadMsg.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
            uploadMsg = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The files a picker returned: its clip's items, or its one address; null when cancelled.
     */
    private static Uri[] chosenUris(int resultCode, Intent data) {
        // A cancelled pick or a missing intent gives null.
        if (resultCode != RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        // Multiple picks arrive in the clip data; a single pick may come only as the intent's
        // data.
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        // A successful result without any address also gives null.
        return data.getData() != null ? new Uri[]{data.getData()} : null;
    }

    /**
     * Back leaves full screen; otherwise, after the back interstitial when it is time for one, it
     * goes back in the tab, then closes the tab, then leaves the app.
     */
    @Override
    public void onBackPressed() {
        // Leaving full screen takes precedence over both the ad and navigation.
        if (customView != null) {
            onHideCustomView();
        } else if (RemoteConfigUnit.getShowBackAD(this) && ADSUnit.isTimeToShowAD()) {
            showInterstitial(interAd, this::goBackOrLeave);
        } else {
            goBackOrLeave();
        }
    }

    private void goBackOrLeave() {
        // Page history comes first, then closing the tab, then leaving.
        if (currentAlbumController instanceof BDWebView && ((BDWebView) currentAlbumController).canGoBack()) {
            ((BDWebView) currentAlbumController).goBack();
        } else if (BrowserContainer.size() > 1 && currentAlbumController != null) {
            removeAlbum(currentAlbumController);
        } else if (RemoteConfigUnit.getShowExitDialog(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.exit_message)
                    .setPositiveButton(R.string.dialog_button_positive, (d, which) -> leave())
                    .setNegativeButton(R.string.dialog_button_negative, null)
                    .show();
        } else {
            leave();
        }
    }
}
