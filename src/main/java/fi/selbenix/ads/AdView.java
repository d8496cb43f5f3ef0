/*
 * Hosts one ad inside a LinearLayout, either as a native layout or as an MRAID web view, and
 * tracks how long it stays on screen. configure() records the ad and its manager, then
 * asynchronously loads the native config and builds one content view from it, falling back to
 * MRAID when no valid config exists. Callers report visibility through didAppear() and
 * didDisappear(); each visible stretch ends in an impression event with its duration, or in an
 * error event if the page failed to load. dispose() releases the content view, lifecycle listeners
 * and callbacks, and each asynchronous step checks the disposed flag before acting.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;
import fi.selbenix.common.webview.WebViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdView extends LinearLayout {

    public interface Listener {
        void onAdLoaded(@NonNull Ad ad);
    }

    public interface InternalListener {
        void onConsoleMessage(@Nullable String message);

        void onEventReceived(String event, @Nullable String parameters);

        void onLinkClicked(@NonNull String url);
    }

    /**
     * Highest featureLevel a native config may declare; isNativeAdConfigValid rejects 0 and
     * anything above this, so a config with featureLevel 2 falls back to MRAID.
     */
    private static final int AD_CONFIG_FEATURE_LEVEL = 1;
    /**
     * Looked up directly inside ad.getDir(); a null result from loading it selects the MRAID path.
     */
    private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";
    private RichieMraidEventProcessor mEventProcessor;
    private Listener mListener;
    private InternalListener mInternalListener;
    private Ad mAd;
    private AdManagerInternal mAdManager;
    private MraidWebViewWrapper mMraidWebViewWrapper;
    private NativeView mNativeView;
    /**
     * Set by each successful didAppear(); impression durations are measured from here, so
     * returning from the background starts a fresh interval.
     */
    private Date mAdImpressionStart;
    /**
     * Becomes true on the first didAppear() and is never cleared, so dispose() runs the
     * did-not-appear callbacks only for an ad that was never visible.
     */
    private boolean mAdViewShown;
    private boolean mAdViewVisible;
    /**
     * Remembers that the app went to the background while the ad was visible, so returning to the
     * foreground calls didAppear() again.
     */
    private boolean mAdViewVisibleButInBackground;
    /**
     * True once onAdLoaded has been delivered for the current content; it keeps onAdLoaded from
     * firing twice and lets postImpression skip ads that never loaded.
     */
    private boolean mAdViewLoaded;
    /**
     * Set by a web view load error; a later impression is replaced by an ad_load_failed error
     * event.
     */
    private boolean mAdViewLoadFailed;
    @Nullable
    private ActivityLifecycleNotifier mActivityLifecycleNotifier;
    @Nullable
    private ApplicationLifecycle mApplicationLifecycle;
    private boolean mDisposed;
    private boolean mIsTouchInterceptionEnabled;
    /**
     * Run in insertion order on each successful didAppear() or didDisappear(), and once at
     * dispose() for did-not-appear; dispose() clears all three lists.
     */
    private final List<Runnable> mViewDidAppearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();
    @Nullable
    private View mContentView;

    public AdView(@NonNull Context context) {
        super(context);
    }

    public AdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void configure(@NonNull Ad ad, @Nullable Listener listener) {
        configure(ad, listener, null);
    }

    public void configure(@NonNull SlotAdFlight adFlight, @Nullable Listener listener) {
        configure(adFlight.getAd(), listener);
        // On a disposed view the inner configure() returns before setting mAdManager, so this
        // assertion catches registering a flight on a disposed view.
        Assertions.assertTrue(mAdManager != null);
        //noinspection ConstantConditions
        mAdManager.registerAdViewWithSlotAd(this, adFlight);
    }

    public void configure(@NonNull Ad ad,
                          @Nullable Listener listener,
                          @Nullable InternalListener internalListener) {
        // The disposed check must come before the reuse check, because dispose() sets mAd to null
        // and the reuse check alone would let a disposed view be configured again.
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (mAd != null) {
            Log.error("An ad view is currently not reusable, please create a new one.");
            return;
        }
        // Both helpers are created only when the context is an Activity; otherwise they stay null,
        // and there is no automatic dispose and no background handling.
        mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
        mApplicationLifecycle = createApplicationLifecycle(getContext());
        mAdManager = ad.getAdManagerInternal();
        mAd = ad;
        mListener = listener;
        mInternalListener = internalListener;
        mEventProcessor = mAdManager.getEventProcessor();
        // All fields read by the asynchronous load callbacks, such as mAd and mListener, are set
        // before the load starts.
        loadAdView(mAdManager, mAd, mEventProcessor);
    }

    private void createMraidWebView(final Ad ad,
                                    final RichieMraidEventProcessor eventProcessor,
                                    AdManagerInternal adManager) {
        final MraidWebViewWrapper mraidWebViewWrapper = createMraidWebView(ad, eventProcessor);
        mMraidWebViewWrapper = mraidWebViewWrapper;
        // The web view is attached and becomes the content view at once, but nothing is loaded
        // into it until the MRAID copy step finishes.
        addView(mraidWebViewWrapper.getWebView());
        mContentView = mraidWebViewWrapper.getWebView();

        copyMraidAndStartLoading(ad, adManager, mraidWebViewWrapper);
    }

    private MraidWebViewWrapper createMraidWebView(final Ad ad,
                                                   final RichieMraidEventProcessor eventProcessor) {
        final MraidWebViewWrapper mraidWebViewWrapper =
                new MraidWebViewWrapper(getContext(), eventProcessor, ad, false);
        mraidWebViewWrapper.getWebView().setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mraidWebViewWrapper.setListener(new MraidWebViewWrapper.Listener() {
            @Override
            public void onWebViewLoaded(boolean isFileLoad) {
                Log.debug("");

                if (mDisposed) {
                    // There might be a race condition when even onWebViewLoaded is called after
                    // dispose() due to the steps being asynchronous due to the MRAID copying step
                    return;
                }

                // A file load clears the loaded flag so that didAppear is forwarded again and
                // onAdLoaded fires once more for the new page.
                if (isFileLoad) {
                    mAdViewLoaded = false;
                }

                // A view already marked visible passes didAppear on to the page at its first load,
                // so the page learns it is visible even when didAppear() came before the content.
                if (mAdViewVisible && !mAdViewLoaded) {
                    mraidWebViewWrapper.didAppear();
                }

                // A later load that is not a file load finds the flag already set, so it repeats
                // neither didAppear nor onAdLoaded.
                if (!mAdViewLoaded && mListener != null) {
                    mListener.onAdLoaded(mAd);
                }

                mAdViewLoaded = true;
            }

            @Override
            public void onWebViewLoadFailed(int errorCode,
                                            @NonNull String description,
                                            @NonNull String failingUrl) {
                Log.debug("");
                // Only recorded here; postImpression later sends an error event in place of the
                // impression.
                mAdViewLoadFailed = true;
            }

            @Override
            public boolean contentInterceptedByClient(@NonNull String url) {
                return false;
            }

            @Override
            public void onSetConsent(@NonNull String consent) {
            }

            @Override
            public void onSetSwipingEnabled(boolean enabled) {
            }

            @Override
            public void onOpenSignIn() {
            }

            @Override
            public void onShowCustomView(@NonNull WebView webView,
                                         @NonNull View view,
                                         @NonNull WebChromeClient.CustomViewCallback callback) {
            }

            @Override
            public void onHideCustomView(@NonNull WebView webView) {
            }

            @Override
            public boolean onShowFileChooser(@NonNull ValueCallback<Uri[]> filePathCallback,
                                             @NonNull WebChromeClient.FileChooserParams params) {
                return false;
            }

            @Override
            public void onConsoleMessage(@Nullable String message) {
                // Console, event and link callbacks go only to the internal listener; the public
                // Listener receives only onAdLoaded.
                if (mInternalListener != null) {
                    mInternalListener.onConsoleMessage(message);
                }
            }

            @Override
            public void onEventReceived(@NonNull String event, @Nullable String parameters) {
                Log.debug(event + ", " + parameters);
                if (mInternalListener != null) {
                    mInternalListener.onEventReceived(event, parameters);
                }
            }

            @Override
            public void onLinkClicked(@NonNull String url) {
                if (mInternalListener != null) {
                    mInternalListener.onLinkClicked(url);
                }
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onProgressChanged(@NonNull WebView webView, int newProgress) {
            }

            @Override
            public void onPageCommitVisible(@NonNull WebView webView, @NonNull String url) {
            }

            @SuppressLint("NewApi")
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(@NonNull WebView webView,
                                                              @NonNull String url) {
                return null;
            }

            @Override
            public boolean skipOverrideUrlLoading(@NonNull View view, @NonNull String url) {
                return false;
            }
        });

        // The URL is set now, but load() is called only in copyMraidAndStartLoading, after the
        // copy step.
        mraidWebViewWrapper.setUrl(ad.getLocalIndexURL());

        return mraidWebViewWrapper;
    }

    private void copyMraidAndStartLoading(@NonNull final Ad ad,
                                          @NonNull final AdManagerInternal adManager,
                                          @NonNull final MraidWebViewWrapper mraidWebViewWrapper) {
        // The copy runs first on the ad manager's executor; the second step loads the page only if
        // the view was not disposed in the meantime.
        LegacyAsyncTask.voidAsyncTask(
                () -> {
                    adManager.copyMraid(ad.getIdentifier(), ad.getContainerDir());
                    return null;
                },
                () -> {
                    if (mDisposed) {
                        // There might be a race condition when even copying the MRAID assets after
                        // dispose() due to the steps being asynchronous
                        return null;
                    }

                    Log.debug("URL: " + ad.getLocalIndexURL());
                    mraidWebViewWrapper.load();
                    return null;
                },
                adManager.getExecutor());
    }

    @Nullable
    private ActivityLifecycleNotifier createActivityLifecycleNotifier(Context context) {
        // Only an Activity context gets a notifier; if that activity is destroyed while this view
        // is still live, the notifier logs an error and disposes the view itself.
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            return new ActivityLifecycleNotifier(activity) {
                @Override
                public void onActivityDestroyed() {
                    if (mDisposed) {
                        return;
                    }

                    Log.error(
                            "Owning activity destroyed, but AdView has not been disposed. "
                                    + "Disposing.");
                    dispose();
                }
            };
        }

        return null;
    }

    @Nullable
    private ApplicationLifecycle createApplicationLifecycle(Context context) {
        if (context instanceof Activity) {
            return new ApplicationLifecycle(new ApplicationLifecycle.Callbacks() {
                @Override
                public void onAppToForeground() {
                    // Example: visible ad, app goes to the background, so didDisappear posts the
                    // impression and sets the flag; app returns, so didAppear restarts the timer
                    // and the flag is cleared. An ad that was not visible when the app left stays
                    // hidden.
                    if (mAdViewVisibleButInBackground) {
                        didAppear();
                    }

                    mAdViewVisibleButInBackground = false;
                }

                @Override
                public void onAppToBackground() {
                    if (mAdViewVisible) {
                        didDisappear();
                        mAdViewVisibleButInBackground = true;
                    }
                }
            });
        }

        return null;
    }

    private void onNativeViewLinkClicked(@NonNull String url) {
        // Link taps in a native ad are sent to the event processor as an MRAID open-url event;
        // both fields are null after dispose(), so late taps are dropped.
        if (mEventProcessor != null && mAd != null) {
            mEventProcessor.postMraidOpenUrl(url, mAd.getIdentifier(), getContext());
        }
    }

    private void createNativeView(JSONObject config,
                                  Executor executor,
                                  @NonNull Ad ad) {
        NativeView.Listener listener = new NativeView.Listener() {

            @Override
            public void onLinkClicked(@NonNull String url) {
                AdView.this.onNativeViewLinkClicked(url);
            }
        };

        // mIsTouchInterceptionEnabled is read once here, so changing it after the native view
        // exists has no effect on that view.
        NativeView nativeView = new NativeView(
                getContext(), ad, config, listener, executor, mIsTouchInterceptionEnabled);
        mNativeView = nativeView;
        nativeView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(nativeView);
        mContentView = nativeView;

        // A native ad counts as loaded as soon as its view is built, since no page-load callback
        // follows as it does for MRAID.
        if (!mAdViewLoaded && mListener != null) {
            mListener.onAdLoaded(mAd);
        }

        mAdViewLoaded = true;
    }

    private static boolean isNativeAdConfigValid(JSONObject config) {
        if (config == null) {
            Log.error("Missing native ad config.");
            return false;
        }

        try {
            int featureLevel = config.getInt("featureLevel");
            // featureLevel is required: a missing or non-integer value throws JSONException and is
            // logged as a bad config. Example: 1 passes, while 0 or 2 fails.
            if (featureLevel == 0 || featureLevel > AD_CONFIG_FEATURE_LEVEL) {
                Log.error("Native ad feature level " + featureLevel + " not supported");
                return false;
            }

            // Only the presence of the layers key is checked here, not its contents.
            if (!config.has("layers")) {
                Log.error("Native ad layers config is missing.");
                return false;
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config.");
            return false;
        }

        return true;
    }

    private static JSONObject loadNativeAdConfig(@NonNull Ad ad) {
        File configFile = new File(ad.getDir(), AD_CONFIG_FILE_NAME);
        return Helpers.loadJsonObject(configFile);
    }

    @Nullable
    JSONObject loadNativeAdConfigUnlessDisposed(@NonNull Ad ad) {
        // Returns null once disposed; loadAdView's second step then hits its own disposed check
        // and returns.
        if (mDisposed) {
            // There might be a race condition when even loading the native ad config
            // after dispose() due to the steps being asynchronous
            return null;
        }

        Log.verbose("Loading native ad config from disk.");
        return loadNativeAdConfig(ad);
    }

    private void loadAdView(@NonNull final AdManagerInternal adManager,
                            @NonNull final Ad ad,
                            @Nullable final RichieMraidEventProcessor eventProcessor) {
        // Step one reads the config and hands it to step two as adConfig; step two picks the ad
        // type and builds the view, and rechecks mDisposed because dispose() may run between the
        // steps.
        LegacyAsyncTask.asyncTask(
                () -> loadNativeAdConfigUnlessDisposed(ad),
                adConfig -> {
                    if (mDisposed) {
                        // There might be a race condition when even creating the view after
                        // dispose() due to the steps being asynchronous
                        return null;
                    }

                    // Example: a null config gives MRAID with no log; a config with featureLevel 2
                    // logs an error and then gives MRAID; a valid config gives native.
                    AdType type = AdType.mraid;
                    if (adConfig != null && AdView.isNativeAdConfigValid(adConfig)) {
                        type = AdType.nativeType;
                    } else if (adConfig != null) {
                        Log.error("Native ad expected but could not load config! "
                                + "Falling back to MRAID ad.");
                    }

                    switch (type) {
                        case nativeType:
                            Log.verbose("Loading native ad.");
                            createNativeView(adConfig, adManager.getExecutor(), ad);
                            // Native ads sit on black and MRAID ads on white; the content view is
                            // made transparent below, so this background shows through.
                            setBackgroundColor(Color.BLACK);
                            break;
                        case mraid:
                            Log.verbose("Loading MRAID ad.");
                            createMraidWebView(ad, eventProcessor, adManager);
                            setBackgroundColor(Color.WHITE);
                            break;
                        default:
                            Log.error("Ad type should be mraid or native.");
                            break;
                    }

                    if (mContentView != null) {
                        mContentView.setBackgroundColor(Color.TRANSPARENT);
                        final View view = mContentView;
                        // The content view is added after this view may already have been laid
                        // out, so it is measured and laid out to the current width and height at
                        // once.
                        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                        view.layout(0, 0, getWidth(), getHeight());
                    }

                    return null;
                },
                adManager.getExecutor());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mDisposed) {
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }
        // Detaching closes a visible impression but, unlike didDisappear(), it neither notifies
        // the web view nor runs the disappear callbacks.
        if (mAdViewVisible) {
            postImpression(mAd.getIdentifier());
            mAdViewVisible = false;
        }
    }

    private String getImpressionDurationAsString() {
        // Seconds since didAppear as a decimal string. Example: start at 10000 ms and now at 12500
        // ms gives 2500 / 1000.0, that is 2.5; with no start it is 0.
        return mAdImpressionStart != null ? String.valueOf(
                (new Date().getTime() - mAdImpressionStart.getTime()) / 1000.0) : "0";
    }

    private void postImpression(@NonNull String identifier) {
        Log.debug("");
        // Checks run in order: no didAppear yet, not loaded, load failed (reported as an error
        // instead), then unconfigured; the impression is posted only when all of them pass.
        if (mAdImpressionStart == null) {
            Log.warn("didAppear hasn't been called!");
            return;
        }
        if (!mAdViewLoaded) {
            Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
            return;
        }
        if (mAdViewLoadFailed) {
            Log.debug("Loading the ad view has failed, not posting impression.");
            postError();
            return;
        }
        if (mEventProcessor == null) {
            Log.error("AdView has not been configured.");
            return;
        }
        // Example: a 2.5-second view sends notificationType impression with duration 2.5 as a
        // richie.analyticsevent for this ad's identifier.
        String details = "{\"notificationType\":\"impression\",\"duration\":"
                + getImpressionDurationAsString() + "}";
        mEventProcessor
                .handleEventMessage("richie.analyticsevent", details, null, identifier, getContext());
    }

    private void postError() {
        if (mAdManager == null || mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }
        try {
            // The error event carries the same duration string an impression would, plus the ad
            // identifier, under the ad_load_failed tag.
            JSONArray tags = new JSONArray().put("ad_load_failed");
            JSONObject details = new JSONObject()
                    .put("duration", getImpressionDurationAsString())
                    .put("adID", mAd.getIdentifier());
            mAdManager.addErrorAnalyticsEvent(tags, details);
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    public void didAppear() {
        Log.debug("");

        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        // Repeated didAppear() calls are ignored until didDisappear(), so the impression start
        // time is not reset while the ad is on screen.
        if (mAdViewVisible) {
            Log.debug("Ad view has already been marked visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // The web view is told first, then the timer starts and the callbacks run; a native ad
        // gets only the timer and the callbacks.
        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didAppear();
        }

        mAdImpressionStart = new Date();
        mAdViewVisible = true;
        mAdViewShown = true;

        for (Runnable runnable : mViewDidAppearCallbacks) {
            runnable.run();
        }
    }

    public void didDisappear() {
        Log.debug("");
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (!mAdViewVisible) {
            Log.debug("Ad view is not visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didDisappear();
        }

        // The impression is posted while mAdViewVisible is still true; clearing it afterwards also
        // stops onDetachedFromWindow from posting the same impression again.
        postImpression(mAd.getIdentifier());
        mAdViewVisible = false;

        for (Runnable runnable : mViewDidDisappearCallbacks) {
            runnable.run();
        }
    }

    public void addViewDidAppearCallback(@NonNull Runnable callback) {
        // Callbacks added after dispose() are stored but never run, since didAppear(),
        // didDisappear() and dispose() all return early once disposed.
        mViewDidAppearCallbacks.add(callback);
    }

    public void addViewDidDisappearCallback(@NonNull Runnable callback) {
        mViewDidDisappearCallbacks.add(callback);
    }

    public void addViewDidNotAppearCallback(@NonNull Runnable callback) {
        mViewDidNotAppearCallbacks.add(callback);
    }

    public void dispose() {
        Log.debug("");
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        // mAd is null only before configure(); a dispose() that comes before the async load
        // finishes still marks the view disposed, so the pending load creates no content view.
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // These callbacks run before any teardown, while mAd and the content views still exist.
        if (!mAdViewShown) {
            for (Runnable runnable : mViewDidNotAppearCallbacks) {
                runnable.run();
            }
        }

        // Each owned view is disposed and dropped, and both lifecycle listeners are stopped so
        // they cannot call back into this view.
        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.dispose();
            mMraidWebViewWrapper = null;
        }

        if (mNativeView != null) {
            mNativeView.dispose();
            mNativeView = null;
        }

        if (mActivityLifecycleNotifier != null) {
            mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
            mActivityLifecycleNotifier = null;
        }

        if (mApplicationLifecycle != null) {
            mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
            mApplicationLifecycle = null;
        }

        mEventProcessor = null;
        mAdManager = null;
        mListener = null;
        mAd = null;
        mViewDidAppearCallbacks.clear();
        mViewDidDisappearCallbacks.clear();
        mViewDidNotAppearCallbacks.clear();

        // Set last; an asynchronous step that completes after this point sees the flag and returns
        // without touching the view.
        mDisposed = true;
    }

    /**
     * Calls to the dispose function are mandatory. This finalizer is purely for surfacing errors
     * where this was missed.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            // super.finalize() runs from the finally block whether or not this check throws.
            if (!mDisposed) {
                throw new IllegalStateException("Ad view has not been disposed properly!");
            }
        } finally {
            super.finalize();
        }
    }

    public WebViewWrapper getWebViewWrapper() {
        // Null for native ads, before the MRAID view is created, and after dispose().
        if (mMraidWebViewWrapper != null) {
            return mMraidWebViewWrapper.getWebViewWrapper();
        }

        return null;
    }

    public boolean isTouchInterceptionEnabled() {
        return mIsTouchInterceptionEnabled;
    }

    public void setTouchInterceptionEnabled(boolean enabled) {
        // Takes effect only if set before the asynchronous load builds a native view.
        mIsTouchInterceptionEnabled = enabled;
    }
}
