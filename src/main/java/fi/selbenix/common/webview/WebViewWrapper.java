/*
 * Builds and owns one Android WebView and adapts its callbacks to the small WebViewClient and
 * JavascriptInterface contracts declared below. The constructor creates the view, with or without
 * nested scrolling, and applies JavaScript, zoom, file-access, focus and dark-mode settings.
 * configureWebViewClients then replaces the placeholder chrome client with adapters that forward
 * page, progress, file-chooser, custom-view and console events. Double taps reach the caller
 * through a gesture detector that is fed only while a DoubleTapListener is set. dispose clears the
 * listener and detaches both clients.
 */
package fi.selbenix.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.common.utils.DarkModeKt;

import java.util.Map;

@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
public final class WebViewWrapper {

    // Prefix stripped from console source IDs in postConsoleMessage. It may be null, and then only
    // the last path segment is kept.
    private final String mBasePath;

    // Read by both anonymous WebView subclasses and by DoubleTapGestureListener. While it is null,
    // touches are not passed to the gesture detector at all.
    private DoubleTapListener mDoubleTapListener;

    private final WebView mWebView;

    // Same as the three-argument constructor with nested scrolling off, so a plain WebView
    // subclass is created.
    public WebViewWrapper(Context context, String basePath) {
        this(context, basePath, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewWrapper(final Context context, final String basePath, boolean nestedScrollEnabled) {
        mBasePath = basePath;

        if (nestedScrollEnabled) {
            // Both branches override onTouchEvent the same way and differ only in the base class,
            // which is chosen once here because mWebView is final.
            mWebView = new NestedScrollWebView(context) {
                private GestureDetector mGestureDetector = new GestureDetector(context,
                        new DoubleTapGestureListener());
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (mDoubleTapListener != null) {
                        // The detector only observes the event and its result is ignored, so
                        // super.onTouchEvent still runs and scrolling, clicks and text selection
                        // keep working.
                        mGestureDetector.onTouchEvent(ev);
                    }
                    return super.onTouchEvent(ev);
                }
            };
        } else {
            mWebView = new WebView(context) {
                private GestureDetector mGestureDetector = new GestureDetector(context,
                        new DoubleTapGestureListener());
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (mDoubleTapListener != null) {
                        mGestureDetector.onTouchEvent(ev);
                    }
                    return super.onTouchEvent(ev);
                }
            };
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        // Both calls use mWebView, so they must stay after its assignment above.
        configureDarkModeSupport(context);
        configureWebChromeClient();
    }

    private void configureDarkModeSupport(Context context) {
        // Does nothing unless the app-level dark mode check passes. Each setting below is then
        // applied only if this WebView build or API level supports it, so devices without support
        // keep normal rendering.
        if (!DarkModeKt.isDarkModeEnabled(context)) {
            return;
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(mWebView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mWebView.getSettings().setAlgorithmicDarkeningAllowed(true);
        }
    }

    @SuppressWarnings("deprecation")
    private void configureWebChromeClient() {
        // Placeholder with no overrides. configureWebViewClients replaces it with an adapter that
        // forwards events, so until then console messages and file choosers get default handling.
        mWebView.setWebChromeClient(new WebChromeClient() {
        });
    }

    private void postConsoleMessage(View view, String message, int lineNumber, String sourceID, WebViewClient webViewClient) {
        String sourceIDSuffix = "UNKNOWN";
        if (!TextUtils.isEmpty(sourceID)) {
            try {
                String[] parts;
                if (mBasePath != null) {
                    parts = sourceID.split(mBasePath + "/");
                } else {
                    parts = sourceID.split("/");
                }
                // If the split yields an empty array, index -1 throws and the catch keeps UNKNOWN.
                sourceIDSuffix = parts[parts.length - 1];
            } catch (Exception ignored) {
            }
        }
        webViewClient.onConsoleMessage(view, "[" + sourceIDSuffix + ":" + lineNumber + "] " + message);
    }

    @SuppressWarnings({"RedundantSuppression", "JavascriptInterface"})
    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public void addJavascriptInterface(Object interfaceObject, String interfaceName) {
        mWebView.addJavascriptInterface(interfaceObject, interfaceName);
    }

    @SuppressLint("AddJavascriptInterface")
    public void configureJavascriptInterface(final JavascriptInterface javascriptInterface) {
        mWebView.addJavascriptInterface(new WebViewJavascriptInterface() {
            @Override
            @android.webkit.JavascriptInterface
            public void messageReceived(final String version, final String type, final String data) {
                javascriptInterface.messageReceived(version, type, data);
            }
        }, "RichieAndroidJSI");
    }

    public void configureWebViewClients(final WebViewClient webViewClient) {
        // Must be called after construction for the caller to receive any events. Calling it again
        // replaces both adapters. onPageStarted drops the favicon, and postConsoleMessage
        // reformats console messages first.
        mWebView.setWebViewClient(new android.webkit.WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                webViewClient.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webViewClient.onPageStarted(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A null URL skips the caller and returns null, which lets WebView load the
                // resource itself.
                if (url == null) {
                    return null;
                }
                return webViewClient.shouldInterceptRequest(view, url);
            }
        });
        // Replaces the placeholder chrome client set by configureWebChromeClient.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
                return webViewClient.onShowFileChooser(filePathCallback, fileChooserParams);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                postConsoleMessage(mWebView, consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), webViewClient);
                // Returning true marks the message as handled, so WebView does not also log it.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                webViewClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View customView, CustomViewCallback customViewCallback) {
                // Passes mWebView together with the custom view, so the caller knows which WebView
                // is showing it.
                webViewClient.onShowCustomView(mWebView, customView, customViewCallback);
            }

            @Override
            public void onHideCustomView() {
                webViewClient.onHideCustomView(mWebView);
            }
        });
    }

    public WebView getView() {
        return mWebView;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        mWebView.loadUrl(url, additionalHttpHeaders);
    }

    public void refresh() {
        mWebView.reload();
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        this.mDoubleTapListener = listener;
    }

    public void evaluateJavascript(String script) {
        // Runs the script by loading a javascript: URL, so no result comes back. The overload with
        // a callback returns one.
        mWebView.loadUrl("javascript:" + script);
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        mWebView.evaluateJavascript(script, resultCallback);
    }

    // Clearing the listener stops double-tap detection, and detaching both clients stops further
    // callbacks from reaching the caller before loading is halted.
    public void dispose() {
        mDoubleTapListener = null;
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.stopLoading();
    }

    // Subset of WebView callbacks that the adapters forward. Several methods take a View where the
    // platform passes a WebView, and onConsoleMessage receives an already formatted "[source:line]
    // message" string.
    public interface WebViewClient {
        void onPageCommitVisible(WebView view, String url);

        void onPageFinished(View view, String url);

        void onPageStarted(View view, String url);

        void onProgressChanged(View view, int newProgress);

        void onReceivedError(View view, int errorCode, String description, String failingUrl);

        void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback customViewCallback);

        void onHideCustomView(WebView view);

        WebResourceResponse shouldInterceptRequest(WebView view, String url);

        boolean shouldOverrideUrlLoading(View view, String url);

        void onConsoleMessage(View view, String message);

        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }

    public interface JavascriptInterface {
        void messageReceived(String version, String type, String data);
    }

    // Inner class so it can read the enclosing mDoubleTapListener. The private constructor keeps
    // creation inside this wrapper.
    public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private DoubleTapGestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mDoubleTapListener != null) {
                mDoubleTapListener.onDoubleTap(e);
                // Returning true tells GestureDetector the double tap was consumed. False covers a
                // listener that was cleared during the gesture.
                return true;
            }
            return false;
        }
    }
}
