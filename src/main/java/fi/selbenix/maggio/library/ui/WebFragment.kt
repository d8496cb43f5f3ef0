/*
 * Shows a configured URL in a WebView and reloads it whenever the login state changes.
 * createWebFragment packs the settings into the argument bundle, and onCreate unpacks them and
 * registers the fragment as a login listener. onCreateView builds the wrapped WebView and installs
 * clients that route link taps through the universal link opener and send popups to the external
 * browser, then loads the page. Loading runs on the main scope and can add the login token as a
 * URL fragment and a bearer header. The wrapper and the listener both live until onDestroy.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.WebViewWrapper
import fi.selbenix.common.webview.WebViewWrapperFactory
import fi.selbenix.googleads.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.UrlContent
import fi.selbenix.maggio.library.news.SelectionItemAction

internal class WebFragment : Fragment(), TabConfigEquality, ScrollableFragment, LoginStateProvider.Listener {
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private var position = 0

    override fun getPosition(): Int = position
    internal val mediaUploadHelper = WebViewMediaUploadHelper(this)

    private var contentUrl: String? = null
    private var navigationSource: NavigationSource? = null
    private var requestToken: UrlContent.TokenSource? = null
    private var urlContentTokenFragmentKey: String? = null

    private var webViewWrapper: WebViewWrapper? = null

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // Compares string forms, so a fragment without a URL also matches a tab without URL
        // content, since both sides are null.
        return contentUrl == tabConfiguration.urlContent?.url?.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            contentUrl = bundle.getString(KEY_CONTENT_URL)
            position = bundle.getInt(KEY_POSITION)
            urlContentTokenFragmentKey = bundle.getString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY)
            // The typed getParcelable overload exists only from API 33; older versions use the
            // deprecated untyped call and a safe cast.
            navigationSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable(KEY_NAVIGATION_SOURCE, NavigationSource::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable(KEY_NAVIGATION_SOURCE) as? NavigationSource
            }
            // The token source is stored as its value string. A string that matches no entry gives
            // null, which turns the Authorization header off.
            requestToken = bundle.getString(KEY_REQUEST_TOKEN)?.let { value -> UrlContent.TokenSource.entries.firstOrNull { it.value == value } }
        }
        // Registered here and removed in onDestroy, so login changes reload the page for as long
        // as the fragment exists, not just while its view does.
        getLoginStateProvider()?.addLoginStateListener(this)
    }

    /**
     * Replaces the fragment's default creation extras with empty ones.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an attached activity no view is created and nothing is loaded.
        val context = activity ?: return null
        val webViewWrapper = WebViewWrapperFactory.webViewWrapper(context, null, true)
        webViewWrapper.view.webViewClient =
            object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String,
                ): Boolean {
                    val selectionItemAction =
                        Provider.universalLinkOpener.value?.let {
                            Log.info("Trying to open URL from URL based section front: $url")
                            it.tryToOpenUniversalLink(url, navigationSource ?: NavigationSource.UniversalLink, null) { }
                        } ?: SelectionItemAction.NOT_HANDLED

                    // The WebView skips its own load only when an opener exists and handles the
                    // link. With no opener, or a NOT_HANDLED result, the page navigates normally.
                    return selectionItemAction != SelectionItemAction.NOT_HANDLED
                }
            }

        // With multiple windows enabled, new-window requests reach onCreateWindow below instead of
        // replacing the current page.
        webViewWrapper.view.settings.setSupportMultipleWindows(true)
        webViewWrapper.view.settings.domStorageEnabled = true
        webViewWrapper.view.webChromeClient =
            object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?,
                ): Boolean {
                    // The popup is completed through the message's transport, and returning true
                    // tells the WebView a window is being created.
                    openExternalUrlFromNewWebView(context, resultMsg)
                    return true
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean = mediaUploadHelper.showMediaChooserIfSupported(context, filePathCallback, fileChooserParams)
            }

        // Register this WebView with Google Ads
        if (Dependencies.hasGoogleAds) {
            registerWebViewForGoogleAds(webViewWrapper.view)
        }

        // A recreated view reuses this fragment instance, so the wrapper from the previous view is
        // disposed before it is replaced.
        this.webViewWrapper?.dispose()
        this.webViewWrapper = webViewWrapper
        // Must come after the field is set, because loadUrl reads the wrapper from the field.
        loadUrl()
        return webViewWrapper.view
    }

    override fun onDestroy() {
        super.onDestroy()
        getLoginStateProvider()?.removeLoginStateListener(this)
        // The wrapper is disposed in onDestroy instead of onDestroyView. A recreated view disposes
        // the old wrapper before storing its new one.
        webViewWrapper?.dispose()
        webViewWrapper = null
    }

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        loadUrl()
    }

    private fun forceReload(url: String, additionalHttpHeaders: Map<String, String>) {
        // Loading a blank page first and then the real URL on a later main-looper pass forces a
        // full reload, even when the URL and headers are unchanged.
        webViewWrapper?.loadUrl("about:blank")
        // The wrapper is read again when the posted block runs, so nothing loads if onDestroy has
        // cleared it in between.
        AndroidVersionUtils.mainLooperHandler().postDelayed(0L) { webViewWrapper?.loadUrl(url, additionalHttpHeaders) }
    }

    private fun loadUrl() {
        contentUrl?.let {
            // Runs in a coroutine because reading the current token suspends. The block does
            // nothing when no content URL was supplied.
            Scopes.main.launchWithOuterScope {
                val newUrl = decorateUrlIfNeeded(it)
                val additionalHttpHeaders = calculateAdditionalHeaders()
                val existingUrl = webViewWrapper?.view?.url
                // A non-null current URL means a page is already shown, for example when a login
                // change calls this method.
                if (existingUrl != null) {
                    forceReload(newUrl, additionalHttpHeaders)
                } else {
                    webViewWrapper?.loadUrl(newUrl, additionalHttpHeaders)
                }
            }
        }
    }

    /**
     * Popups never render here. If the message is null or carries no WebViewTransport, the new
     * WebView is never attached and the message is not sent.
     */
    internal fun openExternalUrlFromNewWebView(context: Context, resultMessage: Message?) {
        // Create a throwaway web view for the popup window;
        // its client sends every URL it is asked to load to the external browser
        val newWebView = WebView(context)
        newWebView.webViewClient =
            object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?,
                ): Boolean {
                    if (!url.isNullOrBlank()) {
                        CommonIntentLauncher.openUrlInExternalBrowser(url, context)
                    }
                    // Never load anything in the popup web view itself
                    return true
                }
            }
        (resultMessage?.obj as? WebView.WebViewTransport)?.apply {
            webView = newWebView
            // Sends the transport, now holding the throwaway WebView, back to the WebView that
            // requested the window.
            resultMessage.sendToTarget()
        }
    }

    override fun resetScroll() {
        webViewWrapper?.view?.scrollTo(0, 0)
    }

    private fun getLoginStateProvider(): LoginStateProvider? = Provider.async?.loginStateProvider?.get()

    private suspend fun decorateUrlIfNeeded(url: String): String {
        val loginStateProvider = getLoginStateProvider()

        // A fragment is added only when both a token and a fragment key exist. It replaces any
        // fragment already in the URL with key=token, encoded by Uri.Builder, and otherwise the
        // URL is returned unchanged.
        return loginStateProvider?.currentToken().let { token ->
            if (token != null && urlContentTokenFragmentKey != null) {
                Uri.parse(url).buildUpon().apply {
                    fragment("$urlContentTokenFragmentKey=$token")
                }.build().toString()
            } else {
                url
            }
        }
    }

    private suspend fun calculateAdditionalHeaders(): Map<String, String> {
        // Only whether a token source is set matters here, not which source it is. When it is set,
        // the header takes the login provider's current token.
        return if (requestToken != null) {
            mapOf(
                "Authorization" to "Bearer " + getLoginStateProvider()?.currentToken(),
            )
        } else {
            emptyMap()
        }
    }

    companion object {
        private const val KEY_CONTENT_URL = "contenturl"
        private const val KEY_POSITION = "position"
        private const val KEY_NAVIGATION_SOURCE = "navigationsource"
        private const val KEY_REQUEST_TOKEN = "requestToken"
        private const val KEY_UPDATE_FRONT_TAB = "updatefronttab"
        private const val KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY = "urlContentTokenFragmentKey"

        /**
         * Optional arguments that are null are left out of the bundle, so onCreate reads them back
         * as null.
         */
        fun createWebFragment(
            contentUrl: String,
            position: Int,
            navigationSource: NavigationSource?,
            updateFrontTab: Boolean?,
            urlContentTokenFragmentKey: String?,
            requestToken: UrlContent.TokenSource?,
        ): WebFragment {
            return WebFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(KEY_CONTENT_URL, contentUrl)
                        putInt(KEY_POSITION, position)
                        navigationSource?.let { putParcelable(KEY_NAVIGATION_SOURCE, it) }
                        updateFrontTab?.let { putBoolean(KEY_UPDATE_FRONT_TAB, it) }
                        putString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY, urlContentTokenFragmentKey)
                        // Stored as the entry's value string, which onCreate maps back by
                        // comparing against every entry's value.
                        requestToken?.let { putString(KEY_REQUEST_TOKEN, it.value) }
                    }
            }
        }
    }
}
