package fi.selbenix.common.webview;

/**
 * The bridge that pages reach as RichieAndroidJSI: one message with a protocol version, a type and
 * its data.
 */
public interface WebViewJavascriptInterface {
    /**
     * Each call carries one message; the meaning of data depends on type and version.
     */
    void messageReceived(String version, String type, String data);
}
