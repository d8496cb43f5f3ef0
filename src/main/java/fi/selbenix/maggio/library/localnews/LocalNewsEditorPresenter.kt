/*
 * Shows one web view at a time over the container with the feed selection page, and passes the
 * page's choices to the shared id list manager. Opening registers an injection context under a
 * fresh UUID, adds an MRAID wrapper and loads the asset through the local HTTP server with that id
 * in the path. Id events update the stored list and note whether it changed. Closing disposes the
 * view and context, then tells the listener. Each open disposes the previous editor first.
 */
package fi.selbenix.maggio.library.localnews

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.InjectionContext
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.reader.Maggio
import org.json.JSONArray
import java.util.UUID

/**
 * Shows the tab group's feed selection page (or its no-feeds page) from the asset pack over the
 * local news list. The page reads the chosen feed ids from its injected context, sends the new
 * choice as the MRAID event "local_news_ids" (a JSON array) and closes itself.
 */
class LocalNewsEditorPresenter(
    private val tabGroupConfig: TabGroupConfig,
    private val httpServer: NewsArticleHttpServer,
    private val container: ViewGroup,
    private val htmlProvider: AssetPackHtmlProvider,
) {
    /**
     * Called on close with true when an id event changed the stored list since the last open.
     */
    interface Listener {
        fun onCloseButtonClicked(updateContent: Boolean)
    }

    private var listener: Listener? = null
    private var wrapper: MraidWebViewWrapper? = null
    private var contextId: String? = null
    private var idsChanged = false
    private val idListManager = Provider.static.localNewsFeedIdListManager

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun openEditorAt(screen: Screen) {
        // Removes any editor still showing, with its injection context, so only one exists.
        dispose()
        val asset = when (screen) {
            Screen.EDITOR -> tabGroupConfig.feedSelectionEditorHTMLAsset
            // The no-feeds page falls back to the editor page; with neither asset nothing opens.
            Screen.EMPTY_IDS_LIST -> tabGroupConfig.feedSelectionNoFeedsHTMLAsset ?: tabGroupConfig.feedSelectionEditorHTMLAsset
        } ?: return
        val htmlFile = AssetPackHtmlFile.File(asset)
        // Without the file the editor stays closed; the previous one is already disposed.
        val file = htmlProvider.file(htmlFile) ?: return
        val id = UUID.randomUUID().toString()
        contextId = id
        // The page reads this context through the id in the URL, and gets the screen as "editor"
        // or "empty_ids_list".
        InjectionContextProvider.contexts[id] = InjectionContext(
            mapOf("local_news_editor_screen" to screen.name.lowercase())
        )
        idsChanged = false
        val context = container.context
        val wrapper = MraidWebViewWrapper(context, Maggio.getGlobalKeyValueStore(context), Provider.static.nativeRequestQueue)
        wrapper.setListener(EditorListener())
        this.wrapper = wrapper
        container.addView(wrapper.webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Without a relative parent the path is just the file name.
        val path = (htmlProvider.relativeAssetParent(htmlFile) ?: "") + file.name
        wrapper.webView.loadUrl(NewsArticleHttpUrlFactory.appAsset(httpServer.listeningPort, path, "injectionContext-$id/"))
    }

    fun dispose() {
        wrapper?.let {
            container.removeView(it.webView)
            it.dispose()
        }
        wrapper = null
        contextId?.let { InjectionContextProvider.contexts.remove(it) }
        contextId = null
    }

    private fun close() {
        val updateContent = idsChanged
        // Dispose runs before the listener is told, so the listener sees the editor already
        // removed.
        dispose()
        listener?.onCloseButtonClicked(updateContent)
    }

    private inner class EditorListener : MraidWebViewWrapper.Listener {
        override fun onEventReceived(eventName: String?, eventParameters: String?) {
            // Every other event, and one without parameters, is ignored.
            if (eventName != "local_news_ids" || eventParameters == null) return
            runCatching {
                val array = JSONArray(eventParameters)
                // For example ["a","b"] gives the list a, b; malformed JSON is logged and leaves
                // the ids unchanged.
                List(array.length()) { array.getString(it) }
            }.onSuccess { ids ->
                idsChanged = idsChanged || ids != idListManager.ids
                // The flag stays true once any event differed, even if a later one restores the
                // old ids. The ids are saved every time.
                idListManager.setIds(ids)
            }.onFailure { Log.warn(it) }
        }

        // The page's bridge calls in on the web view's own thread; the views change on the main thread.
        override fun onClose() {
            container.post { close() }
        }
        /**
         * The remaining callbacks do nothing or return defaults, except that a failed load is
         * logged.
         */
        override fun onWebViewLoaded(isFileLoad: Boolean) = Unit
        override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) =
            Log.warn("LocalNews: editor failed to load: $errorCode $description $failingUrl")
        override fun onOpenSignIn() = Unit
        override fun onSetConsent(consent: String?) = Unit
        override fun onSetSwipingEnabled(enabled: Boolean) = Unit
        override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) = Unit
        override fun onHideCustomView(webView: WebView) = Unit
        override fun onProgressChanged(webView: WebView?, progress: Int) = Unit
        override fun onConsoleMessage(message: String?) = Unit
        override fun onLinkClicked(url: String) = Unit
        override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? = null
        override fun contentInterceptedByClient(url: String): Boolean = false
        override fun skipOverrideUrlLoading(view: View?, url: String): Boolean = false
        override fun onPageCommitVisible(view: WebView?, url: String) = Unit
        override fun onShowFileChooser(
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean = false
    }
}
