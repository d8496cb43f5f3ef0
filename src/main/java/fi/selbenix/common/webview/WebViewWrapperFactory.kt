package fi.selbenix.common.webview

import android.content.Context
import android.webkit.WebSettings
import fi.selbenix.common.tryCatch
import kotlinx.coroutines.flow.Flow

object WebViewWrapperFactory {
    /** A wrapper whose WebView sends the app's custom user agent, when one is configured. */
    fun webViewWrapper(context: Context, basePath: String?, nestedScrollEnabled: Boolean): WebViewWrapper =
        WebViewWrapper(context, basePath, nestedScrollEnabled).apply {
            // With no configured agent, the WebView keeps its platform default.
            CustomWebViewUserAgentHolder.userAgent?.let { view.settings.userAgentString = it }
        }
}

object CustomWebViewUserAgentHolder {
    /**
     * Read by every wrapper created afterwards; wrappers made before configuring keep the agent
     * they had.
     */
    var userAgent: String? = null
        private set

    /** The WebView's default user agent followed by "<appName>/<appVersionNumber> (<appVersionBundleNumber>)". */
    fun configureCustomWebViewUserAgent(context: Context, appVersionBundleNumber: String, appName: String, appVersionNumber: String) {
        // If reading the WebView default fails, the http.agent system property stands in, or an
        // empty string.
        val default = tryCatch { WebSettings.getDefaultUserAgent(context) } ?: System.getProperty("http.agent").orEmpty()
        // trim drops the leading space when the default is empty, giving for example "App/1.2
        // (345)".
        userAgent = "$default $appName/$appVersionNumber ($appVersionBundleNumber)".trim()
    }
}

/** A web view that tells whether its page lets horizontal swipes scroll the page itself. */
interface HorizontalScrollObserver {
    val allowHorizontalScroll: Flow<Boolean>
}
