package fi.selbenix.common.webview;

import android.webkit.JavascriptInterface;

/**
 * The object that pages reach as RichieAndroidJSI; only its annotated method is visible to them.
 */
public abstract class WebViewJavascriptInterface {
    @JavascriptInterface
    public abstract void messageReceived(String version, String type, String data);
}
