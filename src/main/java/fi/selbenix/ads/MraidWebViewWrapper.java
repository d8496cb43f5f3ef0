/*
 * Wraps a web view that hosts an MRAID ad and bridges it to native code. JavaScript messages from
 * the page go to RichieMraidEventProcessor, which calls back into this class through the three
 * interfaces it implements: script callbacks, URL interception and app events. Most of these are
 * forwarded to an optional Listener. Navigation is routed by scheme: modal-browser, mailto, tel,
 * voicemail, sms and http(s) URLs are opened natively, and other URLs load in the view. After a
 * page finishes, the page receives adWasLoaded with the device capabilities, and visibility
 * changes reach it as adBecameVisible or adWasDismissed. An appearance that arrives before loading
 * is held until the page finishes.
 */
package fi.selbenix.ads;

import static android.content.pm.PackageManager.FEATURE_TELEPHONY;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.common.webview.WebViewWrapper;
import fi.selbenix.common.webview.WebViewWrapperFactory;

public final class MraidWebViewWrapper
        implements RichieMraidEventProcessor.CallbackHandler,
            RichieMraidEventProcessor.UrlInterceptor,
            RichieMraidEventProcessor.AppEvents {

    public interface Listener {
        void onWebViewLoaded(boolean isFileLoad);
        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);
        void onEventReceived(String eventName, String eventParameters);
        void onOpenSignIn();
        void onSetConsent(String consent);
        void onSetSwipingEnabled(boolean enabled);
        void onShowCustomView(WebView webView, View view, WebChromeClient.CustomViewCallback callback);
        void onHideCustomView(WebView webView);
        void onProgressChanged(WebView webView, int progress);
        void onClose();
        void onConsoleMessage(String message);
        void onLinkClicked(String url);
        @Nullable
        WebResourceResponse shouldInterceptRequest(WebView view, @NonNull String url);
        boolean contentInterceptedByClient(@NonNull String url);
        boolean skipOverrideUrlLoading(View view, @NonNull String url);
        void onPageCommitVisible(WebView view, @NonNull String url);
        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }

    private final Context mContext;

    private final WebViewWrapper mWebViewWrapper;
    private Listener mListener;
    /**
     * Cleared when a page starts and set when it finishes. Both visibility scripts require it to
     * be true.
     */
    private boolean mWebViewLoaded;
    /**
     * Records a didAppear that arrived before loading finished, so that onPageFinished can replay
     * it.
     */
    private boolean mPendingDidAppearEvent = false;
    private String mUrl;
    /**
     * Tracks which of adBecameVisible or adWasDismissed was sent last, so neither is sent twice in
     * a row.
     */
    private boolean mVisible;
    @Nullable
    private final Ad mAd;

    /**
     * Capability list built once on first use and reused on every later page finish.
     */
    private String mMraidDeviceCapabilities;
    private final RichieMraidEventProcessor mEventProcessor;

    public MraidWebViewWrapper(@NonNull Context context, @NonNull RichieMraidEventProcessor mraidEventProcessor,
                               @Nullable Ad ad, boolean persistent) {
        mContext = context;

        mEventProcessor = mraidEventProcessor;
        // The processor is wired to this object before the web view exists, so messages from the
        // first page load already have somewhere to go.
        mEventProcessor.setCallbackHandler(this);
        mEventProcessor.setUrlInterceptor(this);
        mEventProcessor.setAppEvents(this);

        String baseUrl = null;
        if (ad != null) {
            // The base URL is the directory of the ad's local index file, so relative resources
            // resolve against it. Without an ad it stays null.
            baseUrl = ad.getLocalIndex().getParent();
        }
        mWebViewWrapper = WebViewWrapperFactory.INSTANCE.webViewWrapper(context, baseUrl, persistent);
        mAd = ad;
        configureWebView();
    }

    public void evaluateJavascript(String script) {
        mWebViewWrapper.evaluateJavascript(script);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebViewWrapper.evaluateJavascript(script, callback);
    }

    public MraidWebViewWrapper(@NonNull Context context, @NonNull KeyValueStore keyValueStore, IUrlDownloadQueue downloadQueue) {
        // Used when there is no ad. The identifier is then empty, there is no base URL, and the
        // view is not persistent.
        this(context, new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(downloadQueue)), null, false);
    }

    public MraidWebViewWrapper(@NonNull Context context, @NonNull KeyValueStore keyValueStore, IUrlDownloadQueue downloadQueue, boolean persistent) {
        this(context, new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(downloadQueue)), null, persistent);
        // Only this constructor gives the processor a toast presenter.
        mEventProcessor.setToastPresenter(new RichieMraidEventProcessor.ToastPresenter(context));
    }

    private void configureJavascriptInterface() {
        mWebViewWrapper.configureJavascriptInterface(this::onJavascriptMessage);
    }

    void onJavascriptMessage(String name, String parameters, String callback) {
        // The processor handles the message first, and the listener is then told about the raw
        // name and parameters. The ad identifier is an empty string when there is no ad.
        mEventProcessor.handleEventMessage(name, parameters, callback, getAdIdentifier(), mContext);
        if (mListener != null) {
            mListener.onEventReceived(name, parameters);
        }
    }

    private void configureWebView() {
        configureJavascriptInterface();
        configureWebViewClient();
    }

    private void configureWebViewClient() {
        WebViewWrapper.WebViewClient webViewClient = new WebViewWrapper.WebViewClient() {
            @Override
            public void onPageStarted(View view, String url) {
                // Clearing the flag makes the next onPageFinished send adWasLoaded again, and it
                // keeps visibility scripts from reaching a half-loaded page.
                mWebViewLoaded = false;
            }

            @Override
            public void onPageFinished(View view, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
                Log.error("Error code: " + errorCode + ", description: '" + description + "', failingUrl: " + failingUrl);
                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(View view, String url) {
                // When the listener claims the URL here, returning false lets the web view load it
                // itself and skips all the scheme routing below.
                if (mListener != null && mListener.skipOverrideUrlLoading(view, url)) {
                    return false;
                }

                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView webView, @NonNull String url) {
                if (mListener != null) {
                    mListener.onPageCommitVisible(webView, url);
                }
            }

            @Override
            public void onConsoleMessage(View view, String message) {
                Log.debug(message);
                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(view, url);
                } else {
                    // Returning null lets the web view fetch the resource normally.
                    return null;
                }
            }

            @Override
            public void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback customViewCallback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, customView, customViewCallback);
                }
            }

            @Override
            public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (null != mListener) {
                    return mListener.onShowFileChooser(filePathCallback,fileChooserParams);
                }
                // With no listener, false is returned, which reports that no file chooser was
                // shown.
                return false;
            }

            @Override
            public void onHideCustomView(WebView webView) {
                if (mListener != null) {
                    mListener.onHideCustomView(webView);
                }
            }

            @Override
            public void onProgressChanged(View webView, int progress) {
                if (mListener != null) {
                    // The cast assumes the wrapper's view is always a WebView.
                    mListener.onProgressChanged((WebView)webView, progress);
                }
            }
        };

        mWebViewWrapper.configureWebViewClients(webViewClient);
    }

    private void evaluateAdBecameVisible() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
    }

    private void evaluateAdWasDismissed() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");
    }

    private @NonNull String getAdIdentifier() {
        return mAd != null ? mAd.getIdentifier() : "";
    }

    /**
     * Builds a comma-separated list of quoted JavaScript strings for the adWasLoaded call. For
     * example, a device with telephony, a calendar insert handler and hardware acceleration gives
     * "'storePicture','sms','tel','calendar','inlineVideo'". 'storePicture' is always listed.
     */
    private String getMraidDeviceCapabilities() {
        if (mMraidDeviceCapabilities != null) {
            return mMraidDeviceCapabilities;
        }

        String capabilities = "'storePicture'";

        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager != null && packageManager.hasSystemFeature(FEATURE_TELEPHONY)) {
            capabilities += ",'sms','tel'";
        }

        // Check if can add to calendar
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setData(CalendarContract.Events.CONTENT_URI);
        if (Helpers.isIntentAvailable(mContext, calendarIntent)) {
            capabilities += ",'calendar'";
        }

        // inlineVideo is offered only when the view reports hardware acceleration at the moment
        // the list is first built. Later calls return the cached value.
        if (mWebViewWrapper.getView().isHardwareAccelerated()) {
            capabilities += ",'inlineVideo'";
        }

        mMraidDeviceCapabilities = capabilities;
        return capabilities;
    }

    private void onPageFinished(String url) {
        Log.debug(url);
        boolean isFile = false;

        // A file: URL always counts as a fresh load, so adWasLoaded is sent again even if the flag
        // was already set.
        if (url.startsWith("file:")) {
            mWebViewLoaded = false;
            isFile = true;
        }
        if (!mWebViewLoaded) {
            String supportedCapabilities = getMraidDeviceCapabilities();
            Log.debug("Capabilities: " + supportedCapabilities);

            // The flag has to be set before didAppear is called. Otherwise didAppear would just
            // defer the event again.
            mWebViewLoaded = true;

            // A deferred appearance is sent before adWasLoaded, so the page receives
            // adBecameVisible first.
            if (mPendingDidAppearEvent) {
                didAppear();
            }

            evaluateJavascript("richie.sdk.adWasLoaded({supports:[" + supportedCapabilities + "]})");
        }

        if (mListener != null) {
            // The listener is told about every page finish, including ones that do not send
            // adWasLoaded.
            mListener.onWebViewLoaded(isFile);
        }
    }

    private static String parseRichieModalBrowserScheme(String url) {
        String scheme;
        String prefix = null;

        if (url.startsWith("richie-modal-browser-https://")) {
            scheme = "https";
            prefix = "richie-modal-browser-https://";
        } else if (url.startsWith("richie-modal-browser-http://")) {
            scheme = "http";
            prefix = "richie-modal-browser-http://";
        } else if (url.startsWith("richie-modal-browser://")) {
            scheme = "http";
            prefix = "richie-modal-browser://";
        } else {
            return null;
        }

        return scheme + "://" + url.replace(prefix, "");
    }

    /**
     * Returns true when the URL was handled natively so the page does not navigate, and false when
     * the web view should load the URL itself.
     */
    private boolean shouldOverrideUrlLoading(View view, String url) {
        String modalUrl = parseRichieModalBrowserScheme(url);
        if (modalUrl != null) {
            if (mListener != null) {
                mListener.onLinkClicked(modalUrl);
            }
            // Modal URLs are passed to the event processor instead of being opened here with
            // MraidSystemEvents.
            mEventProcessor.postMraidOpenUrl(modalUrl, getAdIdentifier(), mContext);
            return true;
        }

        // Catch mailto: links
        if (url.startsWith("mailto:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }
        // Catch telephone links
        if (url.startsWith("tel:") || url.startsWith("voicemail:")) {
            MraidSystemEvents.openPhoneDialer(url, view.getContext());
            return true;
        }
        if (url.startsWith("sms:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }
        // Allow further content to be intercepted by client
        if (mListener != null && mListener.contentInterceptedByClient(url)) {
            return true;
        }

        if (url.startsWith("http:") || url.startsWith("https:")) {
            if (mListener != null) {
                mListener.onLinkClicked(url);
            }
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        // Any other scheme, such as file: or about:, loads inside the web view.
        return false;
    }

    // Public

    public void didAppear() {
        // Returns at once if already visible, so adBecameVisible is sent only once per appearance.
        if (mVisible) {
            return;
        }
        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            // Deferred. onPageFinished calls didAppear again once loading completes.
            mPendingDidAppearEvent = true;
            return;
        }

        evaluateAdBecameVisible();
        mPendingDidAppearEvent = false;
        mVisible = true;
    }

    public void didDisappear() {
        // Cleared first so that a disappearance cancels any appearance still waiting for the load.
        mPendingDidAppearEvent = false;
        if (!mVisible) {
            return;
        }
        // If the page is reloading, mVisible stays true and adWasDismissed is not sent.
        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            return;
        }

        evaluateAdWasDismissed();
        mVisible = false;
    }

    public void dispose() {
        // The listener is dropped before the web view is disposed, so no callbacks are forwarded
        // from then on.
        mListener = null;
        mWebViewWrapper.dispose();
    }

    public String getUrl() { return mUrl; }

    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }

    public void load() {
        // setUrl must be called before load, or the call only logs a warning.
        if (mUrl == null) {
            Log.warn("url is null");
            return;
        }

        mWebViewWrapper.loadUrl(mUrl);
    }

    // MARK: RichieMraidEventProcessor.CallbackHandler
    @Override
    public void onCallback(String callback) {
        // The processor's callback string is run as script in the page.
        evaluateJavascript(callback);
    }

    // MARK: RichieMraidEventProcessor.AppEvents
    @Override
    public void onClose() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    @Override
    public void onSetConsent(String consent) {
        if (mListener != null) {
            mListener.onSetConsent(consent);
        }
    }

    @Override
    public void openSignIn() {
        if (mListener != null) {
            mListener.onOpenSignIn();
        }
    }

    @Override
    public void setSwipingEnabled(boolean enabled) {
        if (mListener != null) {
            mListener.onSetSwipingEnabled(enabled);
        }
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        mWebViewWrapper.setDoubleTapListener(doubleTapListener);
    }

    public void setListener(Listener listener) { mListener = listener; }

    public void setUrl(String url) { mUrl = url; }

    @Override
    public boolean shouldSkipOpeningUrl(String url) {
        // Uses the same client check as shouldOverrideUrlLoading, so a URL the client claims there
        // is not opened here either.
        return mListener != null && mListener.contentInterceptedByClient(url);
    }
}
