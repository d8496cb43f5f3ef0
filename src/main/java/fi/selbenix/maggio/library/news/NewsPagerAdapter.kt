/*
 * Supplies the pages of a swiping news reader. Each entry from fragmentArticles becomes either a
 * web view that loads an article from a local HTTP server, or an ad view filled with a flight that
 * the ad manager hands out for that slot. Web view holders are reused: pages the swiper removes
 * are blanked and queued, and createWebView takes from that queue before building a new one. A
 * coroutine follows the current page index, marks its ad as appeared and calls updateAds, which
 * fetches flights for slot ads up to ten pages ahead and drops slots that get none. Article URLs
 * use the port of the server passed to setHttpServer, and holders are added to and removed from
 * the login state provider as they come and go.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.HorizontalScrollObserver
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.reader.Maggio
import io.reactivex.Single
import fi.selbenix.swiper.Swiper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class NewsPagerAdapter(
    private val context: Context,
    internal val webViewListener: WebViewListener,
    private val dataSetListener: DataSetListener,
    private val iapContext: PaywallIapContext,
    private val fragmentArticles: NewsArticleFragmentArticles,
    private val adManager: AdManager,
    allowWebViewUserZoom: Boolean,
    accessInformation: Single<String>,
    paywallInfoProvider: PaywallInfoProvider? = null,
    paywallListener: PaywallMeterOverlay.Listener? = null,
    private val scope: CoroutineScope,
) : Swiper.DataSource {

    interface DataSetListener {
        fun dataSetUpdated()
    }

    interface WebViewListener {
        fun onLinkClicked(url: String, imageUrl: String?, articleUrl: String)
        fun photoGalleryUrlIntercepted(url: String, imageId: String?, imageUrl: String): Boolean
        fun onShowCustomView(videoView: WebView, customView: View, callback: WebChromeClient.CustomViewCallback)
        fun onHideCustomView(videoView: WebView)
        fun onAllowHorizontalScroll(allow: Boolean)
        fun onOpenSignIn()
        fun onSetSwipingEnabled(enabled: Boolean)
    }

    private var currentPageCollectorJob: Job? = null
    private var httpServer: NewsArticleHttpServer? = null
    private val articleWebViewFactory = ArticleWebViewFactory(context, allowWebViewUserZoom)
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    /**
     * Holders currently showing a page; the delayed loads check membership here, so a holder
     * removed in the meantime loads nothing.
     */
    private val webViewHolders = HashSet<WebViewHolder>()
    /**
     * Blanked holders waiting for reuse, taken oldest first through removeAt(0).
     */
    private val recycledWebViewHolders = mutableListOf<WebViewHolder>()

    internal val httpEventProcessor = WebViewHttpEventProcessor()

    /**
     * Stays null until followCurrentPage delivers a page, and updateAds does nothing until then.
     */
    private var currentPageIndex: Int? = null

    private var dataSourceListener: Swiper.DataSource.Listener? = null

    /**
     * Flights keyed by page index; keys above a removed slot are shifted down by one in updateAds.
     */
    @SuppressLint("UseSparseArrays")
    private val adFlights = mutableMapOf<Int, SlotAdFlight>()

    @SuppressLint("UseSparseArrays")
    private val adViews = mutableMapOf<Int, AdView>()

    /**
     * Built only when both a paywall info provider and a listener are given, otherwise every
     * paywall call on it is skipped.
     */
    val paywallMeterOverlay =
        if (paywallInfoProvider != null && paywallListener != null) {
            PaywallMeterOverlay(
                context,
                globalKeyValueStore,
                paywallInfoProvider,
                paywallListener,
                iapContext,
                accessInformation,
            )
        } else {
            null
        }

    /**
     * A reused holder only gets its publisherId replaced; a new or reused holder alike gets a
     * white background and a hidden web view. If the web view reports horizontal scroll, that flow
     * is forwarded to the listener in scope, with a new collector launched on each call.
     */
    private fun createWebView(publisherId: String): WebViewHolder {
        val webViewHolder =
            if (recycledWebViewHolders.isNotEmpty()) {
                val webViewHolder = recycledWebViewHolders.removeAt(index = 0)
                webViewHolder.publisherId = publisherId
                webViewHolder
            } else {
                articleWebViewFactory.createWebViewWrapper(publisherId)
            }

        webViewHolder.containerView.setBackgroundColor(Color.WHITE)
        webViewHolder.webView.visibility = View.GONE

        val webView = webViewHolder.webView
        if (webView is HorizontalScrollObserver) {
            webView.allowHorizontalScroll
                .onEach(action = webViewListener::onAllowHorizontalScroll)
                .launchIn(scope)
        }

        return webViewHolder
    }

    private fun getHolderForView(view: View): WebViewHolder? {
        return webViewHolders.find { it.containerView === view }
    }

    private fun getLoginStateProvider(): LoginStateProvider? {
        return Provider.async?.loginStateProvider?.get()
    }

    /**
     * Posting with zero delay runs the load on the main looper after the current work, by which
     * time the page may be gone. The URL uses the server's listening port, or 0 when no server is
     * set yet, and is stored as the holder's baseUrl.
     */
    fun loadArticleAfterDelay(webViewHolder: WebViewHolder, articleIdentification: NewsArticleIdentification) {
        AndroidVersionUtils.mainLooperHandler().postDelayed(millis = 0) {
            // The holder may have been removed or recycled before this runs
            if (webViewHolder in webViewHolders) {
                val url =
                    NewsArticleHttpUrlFactory.articleUrl(
                        httpServer?.listeningPort ?: 0,
                        articleIdentification.publisherId,
                        articleIdentification.contentHash,
                    )
                webViewHolder.baseUrl = url
                webViewHolder.webView.loadUrl(url)
            }
        }
    }

    /**
     * Same deferred check as loadArticleAfterDelay; a null baseUrl loads nothing.
     */
    fun loadLinkAfterDelay(webViewHolder: WebViewHolder, baseUrl: String?) {
        AndroidVersionUtils.mainLooperHandler().postDelayed({
            if (webViewHolder in webViewHolders) {
                if (baseUrl != null) {
                    webViewHolder.webView.loadUrl(baseUrl)
                }
            }
        }, 0)
    }

    private fun updateAdsAfterShowingPageAtIndex(index: Int) {
        currentPageIndex = index
        updateAds()
    }

    /**
     * Cancels any earlier collector, so only the latest flow drives the page. A StateFlow already
     * skips repeats, other shared flows go through distinctUntilChanged, and nulls are dropped;
     * emissions 3, 3, null, 4 give handlePage(3) then handlePage(4).
     */
    fun followCurrentPage(flow: SharedFlow<Int?>) {
        fun handlePage(page: Int) {
            adViews[page]?.didAppear()
            updateAdsAfterShowingPageAtIndex(page)
        }

        currentPageCollectorJob?.cancel()
        currentPageCollectorJob =
            scope.launch {
                val pages = (flow as? StateFlow<Int?> ?: flow.distinctUntilChanged())
                    .mapNotNull { it }
                pages.collect { page -> handlePage(page) }
            }
    }

    override fun getPageCount() =
        fragmentArticles.entries().size

    /**
     * An index past the entries gives an empty view. Otherwise the entry is marked as shown; an
     * article gets a holder whose content loads in a coroutine, and the holder is registered for
     * login changes and tracked. A slot ad only uses a flight that updateAds has already fetched
     * for this index, else a white placeholder.
     */
    override fun getContentForPage(page: Int, context: Context): View {
        if (page >= getPageCount()) {
            Log.error("No article for this position.")
            return View(this.context)
        }

        fragmentArticles.didShowEntryAt(index = page)
        return when (val entry = fragmentArticles.entries()[page]) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> {
                val webViewHolder = createWebView(entry.article.publisherId)
                scope.launch {
                    getContentForPageCoroutine(articleEntry = entry, webViewHolder, adapter = this@NewsPagerAdapter)
                }

                getLoginStateProvider()?.addLoginStateListener(webViewHolder)

                webViewHolders += webViewHolder
                webViewHolder.containerView
            }
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                val flight = adFlights[page]
                if (flight != null) {
                    AdView(context).apply {
                        setBackgroundColor(Color.BLACK)
                        configure(flight, null)
                        adViews[page] = this
                    }
                } else {
                    Log.warn("No flight found for slot ad at $page")
                    View(context).apply { setBackgroundColor(Color.WHITE) }
                }
            }
        }
    }

    /**
     * The holder is found by identity of its container view. Removing it from tracking first makes
     * pending delayed loads skip it; stopping, loading a blank page and resetting initialUrlLoaded
     * let the next page start fresh before the holder is queued for reuse.
     */
    override fun onDidRemovePage(view: View, pageIndex: Int) {
        // Web view container views carry this tag
        if (view.tag == 1305937590) {
            getHolderForView(view)?.let { webViewHolder ->
                webViewHolders.remove(webViewHolder)

                webViewHolder.progressBar.visibility = View.INVISIBLE
                webViewHolder.webView.stopLoading()
                webViewHolder.webView.loadUrl("about:blank")
                webViewHolder.initialUrlLoaded = false
                recycledWebViewHolders += webViewHolder

                getLoginStateProvider()?.removeLoginStateListener(webViewHolder)
            }
        }

        // Runs for any removed page, whatever its tag, so an ad view at that index is told it
        // disappeared.
        adViews[pageIndex]?.run { didDisappear() }
    }

    /**
     * Drops live holders and their login listeners and disposes ad views; recycled holders and
     * fetched flights are kept.
     */
    fun invalidate() {
        for (webViewHolder in webViewHolders) {
            getLoginStateProvider()?.removeLoginStateListener(webViewHolder)
        }
        webViewHolders.clear()

        for (adView in adViews.values) {
            adView.dispose()
        }
        adViews.clear()
    }

    /**
     * Tells both listeners the data changed and gives the server to the paywall overlay as well.
     */
    fun setHttpServer(httpServer: NewsArticleHttpServer) {
        dataSetListener.dataSetUpdated()
        dataSourceListener?.onDataChanged()
        this.httpServer = httpServer
        paywallMeterOverlay?.setHttpServer(httpServer)
    }

    override fun setListener(listener: Swiper.DataSource.Listener?) {
        dataSourceListener = listener
    }

    /**
     * Looks at the 11 pages from pageIndex to pageIndex + 10 inclusive, with adjustedIndex
     * subtracting the slots already removed in this pass. A slot with no stored flight asks the ad
     * manager for one. If none comes, the entry is removed and flights above it move down a key;
     * with pageIndex 0, a failed slot at 1 and a flight stored at 5, that flight moves to key 4.
     */
    fun updateAds() {
        val pageIndex = currentPageIndex ?: return

        var adIndexOffset = 0
        fragmentArticles.entries().forEachIndexed { index, item ->
            val adjustedIndex = index - adIndexOffset
            if (adjustedIndex >= pageIndex && adjustedIndex <= pageIndex + 10) {
                when (item) {
                    is NewsArticleFragmentArticles.SwiperEntry.Article -> Unit
                    is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                        if (adFlights[adjustedIndex] == null) {
                            val flight = adManager.nextFlightForSlot(slotName = item.slotName)
                            if (flight != null) {
                                adFlights[adjustedIndex] = flight
                            } else {
                                adIndexOffset += 1
                                fragmentArticles.removeEntry(index = adjustedIndex)
                                val laterFlights = adFlights.filterKeys { it > adjustedIndex }
                                laterFlights.keys.forEach { adFlights.remove(it) }
                                laterFlights.forEach { (key, value) -> adFlights[key - 1] = value }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only with a paywall overlay; holders without an article are skipped.
     */
    fun modifyViewsIfNeededByPaywall(viewModel: ViewModel) {
        paywallMeterOverlay?.let { paywallMeterOverlay ->
            webViewHolders.forEach { viewHolder ->
                viewHolder.article?.let {
                    paywallMeterOverlay.adjustViewsForPaywall(viewModel, viewHolder.containerView, articleIdentification = it)
                }
            }
        }
    }

    /**
     * Null for no entries, an index out of range or an entry that is not an article. Otherwise the
     * result is the first live holder whose publisherId matches the article's publisher, matched
     * by publisher and not by page.
     */
    fun mraidWebViewWrapperAtIndex(index: Int): MraidWebViewWrapper? {
        val entries = fragmentArticles.entries()

        if (entries.isEmpty()) {
            return null
        }

        if (index < 0 || index >= entries.size) {
            return null
        }

        val entry = entries[index]
        if (entry !is NewsArticleFragmentArticles.SwiperEntry.Article) {
            return null
        }

        return webViewHolders.find { it.publisherId == entry.article.publisherId }?.mraidWebViewWrapper
    }
}
