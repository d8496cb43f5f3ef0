/*
 * The companion's push functions create and configure the fragment by setting its private fields,
 * then hand it to Provider.fragmentPresenter. onCreate starts the local article HTTP server and
 * registers for paywall state. onCreateView builds the top bar and, once the ad manager is
 * available, setUpSwiper picks the article source, builds the pager adapter and swiper controller,
 * and opens at the initial article. Each page callback resolves that page's article, fetching its
 * JSON when only its identification is known, then updates the title, share button, bookmark and
 * paywall. onDestroyView drops view state, and onDestroy removes the paywall listener, stops the
 * server and cancels the scope.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MArticlesTopBarContentBinding
import fi.selbenix.maggio.library.standalone.databinding.MNewsSwiperBinding
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.TopBarButtonIds
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperViewController
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.Executors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The article swiper: pages through the articles of a section, a dynamic feed, an article
 * sequence script or a single article, with its top bar, paywall views and page analytics.
 */
class NewsArticleFragment : Fragment(), Swiper.Delegate, PaywallInfoProvider, NewsPaywallStateListener {

    /**
     * Passed to the push function so that the swiper pages through one feed URL loaded by this
     * provider, in place of the profile's content.
     */
    class DynamicFeedContent(val feedUrl: String, val feedProvider: NewsFeedProvider)

    companion object {
        /**
         * Pushes an article swiper that opens at the given article; returns false when the
         * activity is already finishing.
         */
        fun pushNewsArticleFragment(
            activity: Activity,
            userProfile: UserProfile,
            articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: NavigationSource,
            article: NewsArticle,
            feedGroupId: String?,
            forceSingleArticle: Boolean = false,
            updateFrontTab: Boolean = false,
            openedFromLink: Boolean = false,
            forcedBackTitle: String? = null,
            content: DynamicFeedContent? = null,
        ): Boolean {
            if (activity.isFinishing) return false
            // The configuration goes into fields before presentation. setUpSwiper shows nothing if
            // initialArticle is still null.
            val fragment = NewsArticleFragment().also {
                it.userProfile = userProfile
                it.displayConfiguration = articlesDisplayConfiguration
                it.navigationSource = navigationSource
                it.initialArticle = article
                it.feedGroupId = feedGroupId
                it.forceSingleArticle = forceSingleArticle
                it.updateFrontTab = updateFrontTab
                it.openedFromLink = openedFromLink
                it.forcedBackTitle = forcedBackTitle
                it.dynamicContent = content
            }
            Provider.fragmentPresenter.last(PushNewsArticleFragmentAction(fragment))
            return true
        }

        /**
         * Opens an article that is known only by its identification. It is always a single article
         * and is treated as opened from a link, so its first page view reports no gesture.
         */
        fun pushNewsArticleFragmentForRemoteArticle(
            activity: Activity,
            article: NewsArticle,
            articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: NavigationSource,
            updateFrontTab: Boolean,
            userProfile: UserProfile,
        ): Boolean {
            if (activity.isFinishing) return false
            val fragment = NewsArticleFragment().also {
                it.userProfile = userProfile
                it.displayConfiguration = articlesDisplayConfiguration
                it.navigationSource = navigationSource
                it.initialArticle = article
                it.forceSingleArticle = true
                it.updateFrontTab = updateFrontTab
                it.openedFromLink = true
            }
            Provider.fragmentPresenter.last(PushNewsArticleFragmentForRemoteArticleAction(fragment))
            return true
        }
    }

    /**
     * These fields are set only by the push functions, before the fragment is presented, and are
     * read in onCreate, onCreateView and setUpSwiper.
     */
    private var userProfile: UserProfile? = null
    private var displayConfiguration: NewsArticlesDisplayConfiguration? = null
    private var initialArticle: NewsArticle? = null
    private var feedGroupId: String? = null
    private var forceSingleArticle = false
    private var updateFrontTab = false
    private var openedFromLink = false
    private var forcedBackTitle: String? = null
    private var dynamicContent: DynamicFeedContent? = null

    var navigationSource: NavigationSource = NavigationSource.SectionMenu
    /**
     * Set to the current article when the paywall's get-access button is pressed.
     */
    var analyticsRequestedAccessForArticle: NewsArticle? = null
    val eventListener: PageViewEventListener = PageViewAnalyticsEventWriter()
    val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker? = PreviousScreenAnalyticsDataTrackerHolder.getTracker()
    /**
     * Read again on every access, so it is null whenever Provider.async is null.
     */
    internal val newsNetworking get() = Provider.async?.newsNetworking

    var shareArticleButton: View? = null
        private set

    /**
     * The coroutines run on the main thread until onDestroy cancels the scope. They can outlive
     * the view, which is why their view access goes through the nullable bindings cleared in
     * onDestroyView.
     */
    private val scope = MainScope()
    private val iapContext = PaywallIapContext({ true })
    private var binding: MNewsSwiperBinding? = null
    private var topBar: MArticlesTopBarContentBinding? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var fragmentArticles: NewsArticleFragmentArticles? = null
    private var pagerAdapter: NewsPagerAdapter? = null
    private var swiperController: SwiperViewController? = null
    /**
     * Full articles keyed by identification: the swiper content plus any article built by
     * articleAt. The map is replaced rather than changed in place, so each addition reassigns it.
     */
    private var knownArticles: Map<NewsArticleIdentification, NewsArticle> = emptyMap()
    /**
     * Article JSON cached by feedArticleAt. photoGalleryUrlIntercepted reads only this cache, so
     * gallery links work once their page has appeared and its fetch has succeeded.
     */
    private val feedArticles = HashMap<NewsArticleIdentification, NewsArticleFeedArticle>()
    private var lastViewModel: ViewModel? = null
    /**
     * The last page that appeared. It stays null until the first onPageDidAppear, so the first
     * page keeps the gesture set in onCreate.
     */
    private var lastPage: Int? = null
    private var gesture = Gesture.TAP
    /**
     * The fullscreen view and callback given by the web view, held while the overlay shows it.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var saveToggle: ImageButton? = null
    private val saveToggleDisposables = CompositeDisposable()

    override val paywall: NewsPaywall? get() = Provider.async?.paywall?.get()
    override var purchaseManager: PurchaseManager? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A swiper opened from a link reports no gesture for its first page. Later pages get swipe
        // gestures from onPageDidAppear.
        gesture = if (openedFromLink) Gesture.NONE else Gesture.TAP
        purchaseManager = PurchaseManagerProvider.productDetailManager(requireActivity(), iapContext)
        // Removed again in onDestroy. Each state change redraws the paywall of the current page
        // through newsPaywallDidChangeState.
        paywall?.addStateListener(this)
        // Without a factory, the MRAID file provider answers every request with null.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null }
        // Started here and stopped only in onDestroy, so the server outlives view recreation.
        // setUpSwiper hands it to each new pager adapter.
        httpServer = NewsArticleHttpServer(
            { AssetPackHolder.assetPack?.assetsDir },
            mraidFileProvider,
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
        ).also { it.start() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MNewsSwiperBinding.inflate(inflater, container, false)
        val topBar = MArticlesTopBarContentBinding.inflate(inflater, binding.mTopBarContainer, true)
        this.binding = binding
        this.topBar = topBar
        shareArticleButton = topBar.mArticlesTopScrollBarShareArticleButton

        topBar.mArticlesTopScrollBarBackButton.setOnClickListener(NewsArticleFragmentClickListener(this, 0))
        topBar.mArticlesTopScrollBarCloseButton.setOnClickListener(NewsArticleFragmentClickListener(this, 1))
        topBar.mArticlesTopScrollBarShareArticleButton.setOnClickListener(NewsArticleFragmentClickListener(this, 2))
        topBar.mArticlesTopScrollBarTitle.setOnClickListener(NewsArticleFragmentClickListener(this, 3))
        binding.mOverlayContainer.setOnClickListener(NewsArticleFragmentClickListener(this, 4))

        // SECTION_NAME close mode shows a back button beside the section title. Any other mode,
        // and a missing configuration, shows the close button instead.
        val closeWithButton = displayConfiguration?.articleCloseMode != ArticleCloseMode.SECTION_NAME
        topBar.mArticlesTopScrollBarCloseButton.isVisible = closeWithButton
        topBar.mArticlesTopScrollBarBackButton.isVisible = !closeWithButton
        // The forced title wins, then the initial article's section, then an empty text.
        // onPageDidAppear replaces it for each page.
        topBar.mArticlesTopScrollBarTitle.text = forcedBackTitle ?: initialArticle?.sectionTitle ?: ""
        // Hidden until updateShareButtonVisibility runs for the first page that appears.
        shareArticleButton?.visibility = View.GONE
        setUpSaveToggle(topBar)
        displayConfiguration?.let { config ->
            binding.root.setBackgroundColor(config.articleBrowserBackgroundColor.colorForCurrentTheme(context))
            topBar.root.setBackgroundColor(config.articleBrowserBackgroundColor.colorForCurrentTheme(context))
            topBar.mArticlesTopScrollBarTitle.setTextColor(config.articleBrowserForegroundColor.colorForCurrentTheme(context))
        }

        // The swiper is built only once the ad manager's Single has a value. Until then the view
        // has just its top bar.
        scope.launch {
            val adManager = Provider.adManager.single.valueOrThrow()
            setUpSwiper(binding, adManager)
        }
        return binding.root
    }

    private fun setUpSwiper(binding: MNewsSwiperBinding, adManager: AdManager) {
        // Without an initial article the swiper is never built.
        val article = initialArticle ?: return
        // A dynamic feed takes precedence over forceSingleArticle. Otherwise the profile's content
        // for the feed group and the article's source feed is used, falling back to the article
        // alone when there is no profile.
        val content = when {
            dynamicContent != null -> swiperContent(dynamicContent!!)
            forceSingleArticle -> ArticleSwiperContent(listOf(article))
            else -> userProfile?.let {
                swiperContent(it, feedGroupId, article.sourceFeedUrl, false, NewsArticleIdentification(article))
            } ?: ArticleSwiperContent(listOf(article))
        }
        // The initial article is added so that it is known even when the content does not list it.
        // associateBy keeps the last article for a duplicate identification, so the initial
        // article wins.
        knownArticles = (content.articles + article).associateBy { NewsArticleIdentification(it) }

        // When configured, the sequence script replaces the static content as the source of
        // entries, while the static content still fills knownArticles.
        val articles = sequenceArticles(article, content) ?: SwiperContentArticles(content)
        fragmentArticles = articles
        // The access-state Single is deferred, so it reads whichever page is current when it is
        // subscribed. It gives "unknown" when there is no current article or no paywall.
        val adapter = NewsPagerAdapter(
            requireContext(),
            webViewListener,
            dataSetListener,
            iapContext,
            articles,
            adManager,
            displayConfiguration?.allowWebViewUserZoom ?: false,
            Single.defer { currentArticleOrNull()?.let { paywall?.accessHtmlContextStateForArticle(it) } ?: Single.just("unknown") },
            this,
            paywallListener,
            scope,
        )
        pagerAdapter = adapter
        val controller = SwiperViewController(requireContext(), adapter, this)
        swiperController = controller
        val onEvent = OnCreateEventAction(controller, adapter)
        // The articles tell of a change before their list holds it, and StateUpdated once it does: the changes are
        // handed on then, so that the ad placement after EntriesAdded sees the new entries.
        val changes = mutableListOf<NewsArticleFragmentArticles.Event>()
        val sendEvent = { event: NewsArticleFragmentArticles.Event ->
            changes += event
            if (event is NewsArticleFragmentArticles.Event.StateUpdated) {
                // The batch is copied and cleared before dispatch, so an event sent during
                // dispatch starts a new batch instead of changing the list being iterated.
                changes.toList().also { changes.clear() }.forEach(onEvent)
            }
        }
        // Both article sources get the same batching callback.
        when (articles) {
            is NewsArticleFragmentArticlesSwiper2 -> articles.sendEvent = sendEvent
            is SwiperContentArticles -> articles.sendEvent = sendEvent
        }
        binding.mArticlesSwiperviewContainer.addView(
            controller.swiperView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        // The server and the page following are attached before the jump to the initial page.
        httpServer?.let { adapter.setHttpServer(it) }
        adapter.followCurrentPage(controller.currentPageFlow)
        // Falls back to page 0 when articleIndex does not find the initial article.
        controller.swiper.setCurrentPage(articles.articleIndex(article) ?: 0, false)
    }

    /**
     * The article sequence script of the news config pages through the articles when one is
     * configured, except for a single article or a dynamic feed.
     */
    private fun sequenceArticles(article: NewsArticle, content: ArticleSwiperContent): NewsArticleFragmentArticlesSwiper2? {
        // A forced single article or a dynamic feed never uses the script. Each missing profile,
        // script or Cronet instance below also returns null, so the static content is used
        // instead.
        if (forceSingleArticle || dynamicContent != null) return null
        val config = userProfile?.appConfig ?: return null
        val asjs = config.newsConfig?.asjs ?: return null
        val cronet = Provider.async?.newsCronetInstance?.get() ?: return null
        // An original index of -1 is passed as null, and null analytics values are dropped, so the
        // context map holds only non-null values.
        val source = NewsArticleSequenceJavaScriptSource(
            asjs,
            config,
            JavaScriptRuntimeWrapper(config, cronet),
            navigationSource,
            article.publisherId,
            article.contentHash,
            article.sourceFeedUrl,
            content.contentFilePath,
            article.originalIndex.takeIf { it >= 0 },
            NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson()
                ?.filterValues { it != null }?.mapValues { it.value!! } ?: emptyMap(),
            scope,
            false,
        )
        return NewsArticleFragmentArticlesSwiper2(source, NewsArticleIdentification(article), scope)
    }

    /**
     * Before the swiper exists this gives the initial article. After that it gives only an already
     * known article, and null for an entry known only by identification, which currentArticle then
     * fetches.
     */
    private fun currentArticleOrNull(): NewsArticle? {
        val page = swiperController?.swiper?.currentPage ?: return initialArticle
        val entry = fragmentArticles?.entries()?.getOrNull(page)?.article ?: return null
        return knownArticles[entry.article]
    }

    /**
     * The article of the current page, fetched when only its identification is known.
     */
    suspend fun currentArticle(): NewsArticle? {
        currentArticleOrNull()?.let { return it }
        // Repeats the page lookup and falls back to articleAt, which may fetch the article JSON.
        val page = swiperController?.swiper?.currentPage ?: return null
        val entry = fragmentArticles?.entries()?.getOrNull(page)?.article ?: return null
        return articleAt(entry)
    }

    /**
     * The cache is checked first. A failed fetch is logged and gives null, and only successes are
     * cached, so a later call tries again.
     */
    private suspend fun feedArticleAt(entry: NewsArticleFragmentArticles.SwiperEntry.Article): NewsArticleFeedArticle? =
        feedArticles[entry.article]
            ?: runCatching { articleFeedArticle(entry) }.onFailure { Log.warn(it) }.getOrNull()?.also { feedArticles[entry.article] = it }

    private suspend fun articleAt(entry: NewsArticleFragmentArticles.SwiperEntry.Article): NewsArticle? {
        knownArticles[entry.article]?.let { return it }
        val feedArticle = feedArticleAt(entry) ?: return null
        // A fetched article becomes a NewsArticle with the title, ids, access fields and the
        // entry's section name, other fields keeping their defaults. It is added to knownArticles
        // so that currentArticleOrNull finds it afterwards.
        return NewsArticle(
            title = feedArticle.title,
            feedPublisherId = feedArticle.publisherId,
            contentHash = feedArticle.contentHash,
            accessEntitlements = feedArticle.accessEntitlements,
            metered = feedArticle.metered,
            prefersOverlayPaywall = feedArticle.prefersOverlayPaywall,
            sectionTitle = entry.topSectionName,
        ).also { knownArticles = knownArticles + (entry.article to it) }
    }

    override fun onPageDidAppear(page: Int) {
        // Moving to a higher page counts as a left swipe, and moving to a lower or the same page
        // as a right swipe.
        lastPage?.let { previous -> gesture = if (page > previous) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE }
        lastPage = page
        fragmentArticles?.didShowEntryAt(page)
        pagerAdapter?.mraidWebViewWrapperAtIndex(page)?.didAppear()
        // Entries without an article end the update here, after the source and the web view have
        // been told of the page.
        val entry = fragmentArticles?.entries()?.getOrNull(page)?.article ?: return
        scope.launch {
            // The JSON is fetched and cached first, so that photo gallery links on this page can
            // be resolved.
            feedArticleAt(entry)
            val article = articleAt(entry) ?: return@launch
            // A forced title wins, then the article's section title, then the entry's top section
            // name.
            topBar?.mArticlesTopScrollBarTitle?.text = forcedBackTitle ?: article.sectionTitle ?: entry.topSectionName
            // Only when requested does the front tab follow the tab of the article's feed.
            if (updateFrontTab) {
                fragmentArticles?.tabIdForArticle(article)?.let { tabId -> Provider.libraryViewController.value?.showTab(tabId) }
            }
            updateShareButtonVisibility()
            updateSaveToggle()
            updatePaywallForPage(article, page)
        }
    }

    /**
     * The top bar's bookmark toggle saves the current article in the saved articles list or forgets
     * it; it shows only when the app config has a saved articles list.
     */
    private fun setUpSaveToggle(topBar: MArticlesTopBarContentBinding) {
        // Without the saved articles service the toggle is never made visible or wired, and
        // updateSaveToggle does nothing.
        val service = Provider.async?.savedArticlesService?.get() ?: return
        val toggle = topBar.root.findViewById<ImageButton>(R.id.m_appbar_bookmark_button)
        saveToggle = toggle
        toggle.visibility = View.VISIBLE
        // Saves by publisher id. A tap before the current article is known does nothing.
        toggle.setOnClickListener { currentArticleOrNull()?.let { service.toggleArticle(it.publisherId) } }
        // Every change to the saved list redraws the toggle on the main thread. The subscription
        // is cleared in onDestroyView.
        service.articles.observeOn(AndroidSchedulers.mainThread()).subscribeBy { updateSaveToggle() }.disposeIn(saveToggleDisposables)
    }

    private fun updateSaveToggle() {
        val toggle = saveToggle ?: return
        // Saved only when the service's current list contains the article's publisher id. A
        // missing article, service or list counts as not saved.
        val saved = currentArticleOrNull()?.publisherId?.let { Provider.async?.savedArticlesService?.get()?.articles?.value?.contains(it) } ?: false
        toggle.isSelected = saved
        // The top bar config's bookmark image is preferred, and the bundled drawables are used
        // when it gives none.
        TabBarButtonImagesProvider(userProfile?.appConfig?.topBarConfig).drawableForToggleButtonId(TopBarButtonIds.BOOKMARK, saved, resources)
            ?.let { toggle.setImageDrawable(it) }
            ?: toggle.setImageResource(if (saved) R.drawable.fallback_top_bar_icon_bookmark_filled else R.drawable.fallback_top_bar_icon_bookmark)
    }

    /**
     * Builds the paywall view model for the article and applies it on the main thread through
     * OnPageDidAppearPaywallAction.
     */
    private fun updatePaywallForPage(article: NewsArticle, page: Int) {
        ViewModelProvider(paywall, AssetPackHtmlProvider)
            .viewModel(article)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = OnPageDidAppearPaywallAction(this, article, page))
    }

    override fun onPageDidDisappear(page: Int) {
        pagerAdapter?.mraidWebViewWrapperAtIndex(page)?.didDisappear()
    }

    override fun onPan(offset: Float, fromPage: Int, toPage: Int) {
        // Moves the scroll indicator with the pan offset between the two pages.
        binding?.mArticlesToolbarScrollindicator?.setScrollIndicatorProgress(offset, fromPage, toPage)
    }

    internal fun updatePaywall(viewModel: ViewModel, article: NewsArticle) {
        // Kept so that onPaywallClosed can tell whether a meter overlay or a full paywall was
        // closed.
        lastViewModel = viewModel
        pagerAdapter?.modifyViewsIfNeededByPaywall(viewModel)
        swiperController?.setSwipeEnabled(viewModel.state != ViewModel.State.PAYWALL)
    }

    /**
     * Without a paywall the article counts are 0 and the consumed flag is false.
     */
    fun analyticsSendOnNavigatedToPage(article: NewsArticle, position: Int) {
        val paywall = paywall
        eventListener.onNavigatedToPage(
            article,
            navigationSource,
            gesture,
            article.sectionTitle ?: "",
            paywall?.numberOfRemainingFreeArticles ?: 0,
            paywall?.numberOfUsedFreeArticles ?: 0,
            paywall?.numberOfFreeArticlesForPeriod ?: 0,
            paywall?.paymeterConsumedByArticle(article) ?: false,
        )
    }

    /**
     * Ignored until a page has appeared, and while the current article is unknown.
     */
    override fun newsPaywallDidChangeState(paywall: NewsPaywall) {
        val page = lastPage ?: return
        val article = currentArticleOrNull() ?: return
        updatePaywallForPage(article, page)
    }

    private fun close() {
        // The close event is written only when the current article is known, but the swiper closes
        // either way.
        currentArticleOrNull()?.let { article ->
            val paywall = paywall
            onArticlesViewClosed(
                article,
                navigationSource,
                Gesture.TAP,
                article.sectionTitle ?: "",
                paywall?.numberOfRemainingFreeArticles ?: 0,
                paywall?.numberOfUsedFreeArticles ?: 0,
                paywall?.numberOfFreeArticlesForPeriod ?: 0,
                paywall?.paymeterConsumedByArticle(article) ?: false,
            )
        }
        Provider.fragmentPresenter.last(CloseSwiperAction)
    }

    fun onBackButtonClick(view: View) = close()

    fun onCloseButtonClick(view: View) = close()

    fun onShareButtonClick(view: View) {
        scope.launch {
            // Uses the suspend lookup, so sharing works even for an article known only by
            // identification.
            val article = currentArticle() ?: return@launch
            share(NewsArticleIdentification(article), view.context)
        }
    }

    fun onTitleClick(view: View) {
        val page = swiperController?.swiper?.currentPage ?: return
        // Scrolls the current page's web view back to its top.
        pagerAdapter?.mraidWebViewWrapperAtIndex(page)?.webView?.scrollTo(0, 0)
    }

    fun onOverlayClick(view: View) {
        // Asks the web view to end its fullscreen view, which leads to onHideCustomView.
        customViewCallback?.onCustomViewHidden()
    }

    private val paywallListener = object : PaywallMeterOverlay.Listener {
        override fun onPaywallGetAccessClicked() {
            // Remembers which article the access request came from before the purchase view opens.
            analyticsRequestedAccessForArticle = currentArticleOrNull()
            Provider.navigationCoordinator.value?.showIapPaywallView(emptyMap())
        }

        /**
         * Closing the meter overlay reads the article with one of the free articles; closing the
         * full paywall closes the article.
         */
        override fun onPaywallClosed() {
            when (lastViewModel?.state) {
                ViewModel.State.METER_OVERLAY -> currentArticleOrNull()?.let { paywall?.requestMeteredAccessToArticle(it) }
                ViewModel.State.PAYWALL -> close()
                else -> Unit
            }
        }
    }

    private val dataSetListener = object : NewsPagerAdapter.DataSetListener {
        // Data set changes need no action here.
        override fun dataSetUpdated() = Unit
    }

    private val webViewListener = object : NewsPagerAdapter.WebViewListener {
        override fun onLinkClicked(url: String, imageUrl: String?, articleUrl: String) {
            val rootView = binding?.root ?: return
            // The loading indicator is shown before the link is handed on. Without a universal
            // link opener, the completion action is called with false at once.
            binding?.loadContentFromLinkIndicator?.isVisible = true
            val opener = Provider.universalLinkOpener.value
            if (opener == null) {
                LinkClickedHandledAction(url, rootView.context, rootView).invoke(false)
                return
            }
            val article = currentArticleOrNull()
            opener.tryToOpenUniversalLink(
                url,
                NavigationSource.Article(article?.title),
                article?.let { NewsArticleIdentification(it) },
                LinkClickedHandledAction(url, rootView.context, rootView),
            )
        }

        // Searches only the cached JSON of the current page. A photo matches by URL, by publisher
        // URL or by local name, the first matching gallery wins, and it opens at the matched
        // photo. The result is false when nothing matches or the JSON is not cached yet.
        override fun photoGalleryUrlIntercepted(url: String, imageId: String?, imageUrl: String): Boolean {
            val page = swiperController?.swiper?.currentPage ?: return false
            val entry = fragmentArticles?.entries()?.getOrNull(page)?.article ?: return false
            val feedArticle = feedArticles[entry.article] ?: return false
            val galleries = feedArticle.photoGalleries ?: return false
            for (gallery in galleries) {
                val index = gallery.indexOfFirst { it.url == imageUrl || it.publisherUrl == imageUrl || (imageId != null && it.localName == imageId) }
                if (index >= 0) {
                    val fragment = PhotoGalleryFragment.newInstance(
                        ArrayList(gallery), index, feedArticle, knownArticles[entry.article]?.sectionTitle ?: entry.topSectionName, navigationSource.toString(),
                    )
                    Provider.fragmentPresenter.last(PushGalleryAction(fragment))
                    return true
                }
            }
            return false
        }

        override fun onShowCustomView(videoView: WebView, customView: View, callback: WebChromeClient.CustomViewCallback) {
            // The view is put in the overlay, and its callback is kept so that tapping the overlay
            // can dismiss it.
            this@NewsArticleFragment.customView = customView
            customViewCallback = callback
            binding?.mOverlayContainer?.apply {
                addView(customView)
                isVisible = true
            }
        }

        override fun onHideCustomView(videoView: WebView) {
            binding?.mOverlayContainer?.apply {
                removeView(customView)
                isVisible = false
            }
            // Cleared so that a later overlay tap does not call an ended callback.
            customView = null
            customViewCallback = null
        }

        override fun onAllowHorizontalScroll(allow: Boolean) {
            // Horizontally scrolling content takes the gesture, so the swiper cannot swipe while
            // such scrolling is allowed.
            swiperController?.setSwipeEnabled(!allow)
        }

        override fun onOpenSignIn() {
            // The article context is null when the current article is not known yet.
            val articleContext = currentArticleOrNull()?.let { ArticleContext(NewsArticleIdentification(it), navigationSource) }
            Provider.navigationCoordinator.value?.showModalSignInView(emptyMap(), articleContext)
        }

        override fun onSetSwipingEnabled(enabled: Boolean) {
            swiperController?.setSwipeEnabled(enabled)
        }
    }

    /**
     * Only view-bound state is dropped. The HTTP server, the paywall listener and the scope remain
     * for a new view until onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        eventListener.onClose()
        pagerAdapter?.invalidate()
        pagerAdapter = null
        swiperController = null
        binding = null
        topBar = null
        shareArticleButton = null
        saveToggle = null
        saveToggleDisposables.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        paywall?.removeStateListener(this)
        // Stops the server started in onCreate before the scope is cancelled.
        httpServer?.stop()
        scope.cancel()
    }

    /**
     * The articles of a section, a dynamic feed or a single article, as the swiper's entries.
     */
    private class SwiperContentArticles(private val content: ArticleSwiperContent) : NewsArticleFragmentArticles {
        /**
         * Does nothing until setUpSwiper assigns the batching callback.
         */
        var sendEvent: (NewsArticleFragmentArticles.Event) -> Unit = {}
        /**
         * Built once from the content, with an empty section name for an article without one.
         */
        private val entries = content.articles
            .map { NewsArticleFragmentArticles.SwiperEntry.Article(NewsArticleIdentification(it), it.sectionTitle ?: "") }
            .toMutableList<NewsArticleFragmentArticles.SwiperEntry>()

        override val sections: List<TocViewEntry> get() = content.sections
        override fun entries(): List<NewsArticleFragmentArticles.SwiperEntry> = entries
        /**
         * Looks up the tab by the article's source feed URL. The result is null when the article
         * has no such URL or the feed has no tab.
         */
        override fun tabIdForArticle(article: NewsArticle): String? = content.tabIdentifiers[article.sourceFeedUrl]
        /**
         * Static content needs no notice of shown entries.
         */
        override fun didShowEntryAt(index: Int) = Unit

        override fun removeEntry(index: Int) {
            entries.removeAt(index)
            // The removal is sent first and StateUpdated after it, so the batched change is
            // delivered at once with the list already updated.
            sendEvent(NewsArticleFragmentArticles.Event.EntryRemoved(index))
            sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
        }
    }
}
