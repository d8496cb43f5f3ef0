/*
 * Binds one pager page to its article in a fixed order. The listener is set on the page's web view
 * wrapper before any load starts, so the load callbacks already find it. Then the feed data is
 * fetched and loading is handed to the adapter. The load callbacks only switch the visibility of
 * the progress bar and the web view. Events, sign-in, swiping, custom views and links go on to the
 * adapter's event processor and listener.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log

/**
 * Wires the page's web view to the adapter's listener, then fetches the article's feed data and
 * loads the article from the local article server.
 */
internal suspend fun getContentForPageCoroutine(
    articleEntry: NewsArticleFragmentArticles.SwiperEntry.Article,
    webViewHolder: WebViewHolder,
    adapter: NewsPagerAdapter,
) {
    val listener = adapter.webViewListener
    // The bar stays shown until the wrapper reports a load or a failure, and both callbacks hide
    // it.
    webViewHolder.progressBar.visibility = View.VISIBLE
    webViewHolder.mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
        override fun onWebViewLoaded(isFileLoad: Boolean) {
            // Records on the holder that a load has finished.
            webViewHolder.initialUrlLoaded = true
            webViewHolder.progressBar.visibility = View.INVISIBLE
            webViewHolder.webView.visibility = View.VISIBLE
        }

        override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
            Log.warn("Article page failed to load: $errorCode $description $failingUrl")
            // Only the bar is hidden here, and the web view's visibility is left as it is.
            webViewHolder.progressBar.visibility = View.INVISIBLE
        }

        override fun onEventReceived(eventName: String?, eventParameters: String?) {
            // Each event is tagged with this page's publisher id.
            adapter.httpEventProcessor.processEvent(eventName, eventParameters, articleEntry.article.publisherId, null)
        }

        override fun onOpenSignIn() = listener.onOpenSignIn()
        override fun onSetConsent(consent: String?) = Unit
        override fun onSetSwipingEnabled(enabled: Boolean) = listener.onSetSwipingEnabled(enabled)
        override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) =
            listener.onShowCustomView(webView, view, callback)
        override fun onHideCustomView(webView: WebView) = listener.onHideCustomView(webView)
        override fun onProgressChanged(webView: WebView?, progress: Int) = Unit
        override fun onClose() = Unit
        override fun onConsoleMessage(message: String?) = Unit

        // Links resolve against the holder's base URL, or against an empty string when it has
        // none.
        override fun onLinkClicked(url: String) = listener.onLinkClicked(url, null, webViewHolder.baseUrl ?: "")

        override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? = null

        // A link to one of the article's gallery photos opens the gallery, before the wrapper treats it as a web link.
        override fun contentInterceptedByClient(url: String): Boolean =
            listener.photoGalleryUrlIntercepted(url, Uri.parse(url).lastPathSegment, url)
        override fun skipOverrideUrlLoading(view: View?, url: String): Boolean = false
        override fun onPageCommitVisible(view: WebView?, url: String) = Unit
        override fun onShowFileChooser(
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean = false
    })
    // A failed fetch is logged and leaves the holder's article null, and the load below still
    // runs.
    webViewHolder.article = runCatching { articleFeedArticle(articleEntry) }
        .onFailure { Log.warn(it) }
        .getOrNull()
    adapter.loadArticleAfterDelay(webViewHolder, articleEntry.article)
}
