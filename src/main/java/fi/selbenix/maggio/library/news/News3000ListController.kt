/*
 * Drives a vertically scrolling news front made of rows whose items scroll horizontally. Display
 * info, the feed, the selected layout specification and update parameters are combined into one
 * stream. On the UI thread that stream calls the styling controller's load, and its positioned
 * output and change notifications trigger reloads. A reload asks the delegate for item frames,
 * computes each row's bounds, sizes the content view and attaches row scroll controllers only for
 * rows near the viewport. Those controllers are pooled and swapped as scrolling changes the
 * visible rows, while visible rows are debounced into visible items and articles.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.MutableLayoutPoint
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.UserIsSignedInProvider
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Acts as delegate for every row controller it creates and forwards their requests to its own
 * delegate, adding the row index. All view fields are looked up once from view and nulled in
 * onDestroyView, so later calls tolerate a destroyed view.
 */
@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class News3000ListController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private var section: String,
    private val groupId: String?,
    private val id: String,
    val view: View,
    private val feedUrl: String?,
    private val feedProvider: NewsFeedProviderImpl? = null,
    private val dynamicContent: Boolean = false,
    private val forcedBackTitle: String? = null,
    private val precacheImages: Boolean = true,
    private val articleOpener: ((NewsArticle) -> Unit)? = null,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
    ) : OnRefreshListener, News3000RowScrollViewController.News3000RowScrollViewControllerDelegate {

    /**
     * Supplies the layout to the controller: frames for each row and item, item views, row
     * backgrounds, and tap handling. Taps arrive as layout points converted from pixels, not as
     * pixels.
     */
    interface News3000ListControllerDelegate {
        /**
         * The outer list is rows and the inner list is the items of a row. reloadItems turns each
         * inner list into one bounding rect for the row, and an empty inner list becomes
         * LayoutRect.zero.
         */
        fun itemFrames(controller: News3000ListController): List<List<LayoutRect>>
        /**
         * Reached through viewAt, which builds the index from the row controller's rowIndex and
         * the item position within that row.
         */
        fun viewAt(index: NewsListIndex, controller: News3000ListController): NewsItemView?
        fun releaseView(view: NewsItemView, controller: News3000ListController)
        /**
         * Always asked with item 0 of the row, so one background applies to the whole row.
         */
        fun scrollableBackground(index: NewsListIndex, controller: News3000ListController): Int?
        fun didSelectItem(point: LayoutPoint, controller: News3000ListController): SelectionItemAction
    }

    /**
     * rect is measured in dp from the configuration's screen size, and screenSize is the same area
     * in pixels. For example, 360x640 dp at density 3.0 gives a screenSize of 1080x1920.
     */
    data class DisplayInfo(val rect: LayoutRect, val density: Double, val textScale: Double, val screenSize: Size)
    /**
     * Flattened form of LayoutPassSpecification, produced only once a specification is present.
     */
    data class N3KSourceData(val rect: LayoutRect, val density: Double, val textScale: Double, val feed: NewsFeed, val news3000Config: LayoutSpecification, val updateParams: UpdateParameters)
    /**
     * One emission of combineLatest, holding the latest value from each of its four sources.
     */
    data class LayoutPassSpecification(val displayInfo: DisplayInfo, val feed: NewsFeed, val configSelection: ConfigSelector.Selection, val updateParameters: UpdateParameters)

    /**
     * force is passed to load as onlyNonVaryingChanged, and invalidateAds resets banner ads before
     * loading. The private constructor allows only the three combinations below, so invalidateAds
     * never comes without force.
     */
    class UpdateParameters private constructor(val force: Boolean, val invalidateAds: Boolean) {
        companion object {
            fun makeForce(): UpdateParameters {
                return UpdateParameters(true, false)
            }

            fun makeInvalidateAds(): UpdateParameters {
                return UpdateParameters(true, true)
            }

            fun makeNone(): UpdateParameters {
                return UpdateParameters(false, false)
            }
        }
    }

    /**
     * Last feed accepted by onFeedUpdated. It is compared to skip duplicate feeds and is read when
     * the styling controller asks to skip layout.
     */
    private var feed: NewsFeed? = null
    /**
     * Styling output indexed as [row][item], in the same order as frames. It is replaced whole on
     * every positionedArticles emission.
     */
    private var positionedItems: List<List<ListPositionedItem>> = emptyList()
    private val externalUrlOpenPublisher: PublishSubject<URL> = PublishSubject.create()
    private val requestFeedRefreshPublisher: PublishSubject<Unit> = PublishSubject.create()

    /**
     * Found once in view. Set to null in onDestroyView, which is why every later use goes through
     * a null check.
     */
    private var scrollView: NestedScrollView? = view.findViewById(R.id.m_n3k_content_scroll_view)
    private var contentView: TouchInterceptorFrameLayout? = view.findViewById(R.id.m_n3k_content_view)
    private var progressBar: ProgressBar? = view.findViewById(R.id.m_news_progressbar)
    private var loadingFailedView: TextView? = view.findViewById(R.id.m_news_loading_failed)
    private var newsListContainer: SwipeRefreshLayout? = view.findViewById(R.id.m_news_list_refresh_container)

    private val cpuPoolExecutor = ExecutorPool.cpuPoolExecutor
    /**
     * Looked up by id. When no controller exists, no layoutViewProvider is built and the delegate
     * stays empty, so reloads find no rows.
     */
    private var feedStylingController: FeedStylingController? = FeedStylingControllerHolder.getFeedStylingController(id)

    /**
     * Held weakly; the strong reference to the same object is layoutViewProvider.
     */
    private var delegate: WeakReference<News3000ListControllerDelegate?> = WeakReference(null)

    /**
     * Item rects from the delegate, with the same row and item indexes as positionedItems.
     */
    private var frames: List<List<LayoutRect>> = emptyList()
    /**
     * One bounding rect per row, in the same order as frames. It is used for visibility checks and
     * tap hit testing.
     */
    private var rowFrames: List<LayoutRect> = emptyList()
    /**
     * Holds only the rows currently attached, keyed by row index. A controller is in this map or
     * in the unused pool, never both.
     */
    private val rowViewControllers: MutableMap<Int, News3000RowScrollViewController> = mutableMapOf()
    private val unusedRowViewControllers: MutableList<News3000RowScrollViewController> = mutableListOf()

    private val disposeBag = CompositeDisposable()

    private val displayInfoPublishSubject: PublishSubject<DisplayInfo> = PublishSubject.create()
    private val newsFeedPublishSubject: PublishSubject<NewsFeed> = PublishSubject.create()
    private val appConfigPublishSubject: PublishSubject<AppConfig> = PublishSubject.create()
    private val updatePublishSubject: PublishSubject<UpdateParameters> = PublishSubject.create()

    /**
     * Main-looper handler, used to delay image caching by 2000 ms after each batch of images.
     */
    val delayHandler = Handler(Looper.getMainLooper())

    /**
     * combineLatest emits nothing until all four sources have emitted once, and then emits on
     * every change of any of them. That is why init pushes an initial update value and display
     * info.
     */
    private val combinedNewsObservable: Observable<N3KSourceData> = Observable.combineLatest(
        displayInfoPublishSubject, newsFeedPublishSubject, ConfigSelectorHolder.specObservable, updatePublishSubject
    ) { displayInfo, feed, configSelection, params -> LayoutPassSpecification(displayInfo, feed, configSelection, params) }
        .flatMapMaybe {
        // Maybe.never drops combinations with no specification instead of ending the stream, so a
        // later selection with a specification still gets through.
        val news3000Config = it.configSelection.specification ?: return@flatMapMaybe Maybe.never()
        val displayInfo = it.displayInfo
        val feedModel = it.feed
        val updateParams = it.updateParameters
        return@flatMapMaybe Maybe.just(
            N3KSourceData(
                displayInfo.rect,
                displayInfo.density,
                displayInfo.textScale,
                feedModel,
                news3000Config,
                updateParams,
            )
        )
    }

    /**
     * Scratch rect that toAndroidRectInPixels fills for each row during visibility checks. It is
     * shared, so it is only valid right after that call.
     */
    private var rowFrame: Rect = Rect()

    /**
     * Ceiled display scale, passed to the image URL maker together with the screen size.
     */
    private val screenScale: Int
    private val localeContext: LocaleContext

    /**
     * Carries sets of visible row indexes. The pipeline set up at the end of init turns them into
     * visible articles.
     */
    private val visibleIndexesOnScrollingChangedPublisher: PublishSubject<Set<Int>> = PublishSubject.create()
    private val visibleNewsArticlesPublisher: PublishSubject<Collection<NewsArticle>> = PublishSubject.create()
    private val visibleNewsIndexPublisher: PublishSubject<Set<NewsListIndex>> = PublishSubject.create()
    private val urlMaker: News3000ImageURLMaker
    private var imageCacher: News3000ImageCacher? = null
    private var layoutViewProvider: News3000LayoutViewProvider? = null

    /**
     * The subscriptions are made before the initial values are emitted at the end, so no emission
     * on these subjects is missed.
     */
    init {
        screenScale = Helpers.getDisplayDpiScaleCeiled(activity)
        localeContext = LocaleContextHolder.INSTANCE.localeContext

        val config = view.resources.configuration
        val displayInfo = displayInfo(config)
        // Hands the banner views from the ad provider to the styling controller, or null when
        // there is no provider.
        feedStylingController?.adStorage = bannerAdViewProvider?.bannerAdViews
        urlMaker = News3000ImageURLMaker(screenSize = displayInfo.screenSize, screenScale = screenScale)

        // When precacheImages is false, imageCacher stays null and image batches are ignored.
        if (precacheImages) {
            imageCacher = News3000ImageCacher(
                urlMaker = urlMaker,
                precacheImages = { imageInfos ->
                    PicassoCacheWarmer.precacheImages(imageInfos)
                }
            )
        }

        // The handlers given to the layout view provider capture only this weak reference. A tap
        // after the controller is gone therefore returns false.
        val weakSelf = WeakReference(this)

        feedStylingController?.let {
            layoutViewProvider = News3000LayoutViewProvider(
                context = view.context,
                imageURLMaker = urlMaker,
                feedStylingController = it,
                articleTapHandler = { article -> (article as? NewsArticle)?.let { weakSelf.get()?.onArticleClick(it) } ?: false },
                urlTapHandler = { url ->
                    Provider.universalLinkOpener.value?.let { linkOpener ->
                        Log.info("Trying to open URL from front section item: $url")
                        // The opener's result becomes the tap result. With no opener available the
                        // tap counts as NOT_HANDLED.
                        linkOpener.tryToOpenUniversalLink(url, NavigationSource.SectionFront(section), null) { }
                    } ?: SelectionItemAction.NOT_HANDLED
                },
                bannerAdViewProvider = bannerAdViewProvider,
            )

            // Any change to the saved articles pushes a forced update, which reruns load on the
            // latest feed and specification.
            it.driverFactory.savedArticles.currentArticles.distinctUntilChanged().subscribeBy(
                onNext = {
                    updatePublishSubject.onNext(UpdateParameters.makeForce())
                }
            ).disposeIn(disposeBag)

            // Each new layout output rebuilds the rows.
            layoutViewProvider?.positionedArticlesChangedObservable?.subscribeBy(
                onNext = {
                    reload()
                }
            )?.disposeIn(disposeBag)

            // Each batch is cached 2000 ms later on the main thread. Batches are not merged, so
            // every batch gets its own delayed call.
            it.imagesObservable.subscribeBy(
                onNext = { imageInfos ->
                    delayHandler.postDelayed({
                        imageCacher?.cacheImages(imageInfos)
                    }, 2000)
                }
            ).disposeIn(disposeBag)

            // Only updates the loading and refresh views, using the last accepted feed.
            it.skipLayoutObservable.subscribeBy(
                onNext = {
                    setViewModel(ViewModel.newLoadedViewModel(feed))
                }
            ).disposeIn(disposeBag)

            it.positionedArticles.subscribeBy(
                onNext = { layoutOutput ->
                    this.positionedItems = layoutOutput.positionedItems
                    layoutOutput.backgroundColor?.let { color ->
                        val context = contentView?.context
                        // The theme colour is resolved against the content view's context, which
                        // is null after onDestroyView.
                        setBackgroundColor(color.colorForCurrentTheme(context))
                    }
                }
            ).disposeIn(disposeBag)
        }

        // The provider is the only delegate ever set. Without a styling controller the delegate
        // stays empty.
        layoutViewProvider?.let {
            delegate = WeakReference(it)
        }

        contentView?.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(contentView?.context))

        // Diffs attached rows against visible rows. For example, attached {2,3,4} and visible
        // {3,4,5} recycle row 2, display row 5, and publish visible indexes; with no difference
        // nothing is published.
        scrollView?.setOnScrollChangeListener { _, _, _, _, _ ->
            val visibleRowSet = visibleRows.toSet()
            val currentRowControllers = rowViewControllers.keys
            val rowControllerDifferenceSet = currentRowControllers.toMutableSet()
            rowControllerDifferenceSet.removeAll(visibleRowSet)
            val rowDifferenceSet = visibleRowSet.toMutableSet()
            rowDifferenceSet.removeAll(currentRowControllers)
            recycleRowScrollers(rowControllerDifferenceSet)
            for (row in rowDifferenceSet) {
                displayRowScroller(row)
            }

            if (rowControllerDifferenceSet.isNotEmpty() || rowDifferenceSet.isNotEmpty()) {
                postVisibleIndexesAfterVisibleRowsChanged()
            }
        }

        newsListContainer?.setOnRefreshListener(this)

        contentView?.isClickable = true
        // The handler returns true only when the delegate handled the tap.
        contentView?.tapHandler = {
            tapAction(this) != SelectionItemAction.NOT_HANDLED
        }

        // Reload once the scroll view is laid out after having had no size
        scrollView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // visibleRows depends on the measured size, so rows cannot be attached before the
                // first sized layout.
                if (oldRight == 0 || oldBottom == 0) {
                    reloadItems()
                }
            }
        })

        // Forwards app config updates into appConfigPublishSubject. That subject is not part of
        // combinedNewsObservable.
        userProfile.appConfigUpdated.subscribeBy(
            onNext = { appConfig ->
                appConfigPublishSubject.onNext(appConfig)
            }
        ).disposeIn(disposeBag)

        // load runs on the UI thread because the combined stream can be triggered from the CPU
        // pool.
        combinedNewsObservable
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onNext = onNext@{
                    // A disabled specification skips load, so the previous layout stays on screen.
                    if (!it.news3000Config.enable) {
                        return@onNext
                    }

                    val newsFeedItems = it.feed.items ?: return@onNext
                    // Without cached asset access nothing is loaded. The next emission of any
                    // source retries.
                    val cachingAssetAccess = AssetPackHolder.getCachingAssetAccess() ?: return@onNext

                    if (it.updateParams.invalidateAds) {
                        bannerAdViewProvider?.invalidateWithoutResizeCallbacks()
                    }

                    // A section that looks like a URL is replaced by the feed's section name,
                    // which the navigation source later uses.
                    if (section.startsWith("http")) {
                        section = it.feed.section?.name ?: section
                    }

                    // A missing content hash is replaced by a random UUID, so every such load has
                    // a hash no earlier load had.
                    feedStylingController?.load(
                        items = newsFeedItems,
                        feedHash = it.feed.contentHash ?: UUID.randomUUID().toString(),
                        section = it.feed.section,
                        spec = it.news3000Config,
                        assetAccess = cachingAssetAccess,
                        referenceSize = it.textScale,
                        viewInfo = ViewInfo(view.context.colorMode(), it.density, it.rect),
                        onlyNonVaryingChanged = it.updateParams.force,
                        logContext = mapOf("feedURL" to (feedUrl ?: "")),
                        userIsSignedInProvider = UserIsSignedInProvider.make(Provider.async?.loginStateProvider?.get()),
                    )
                }
            ).disposeIn(disposeBag)

        // Gives the styling controller the initial view info at once, before the combined stream
        // emits.
        feedStylingController?.setNewViewInfo(ViewInfo(view.context.colorMode(), displayInfo.density, displayInfo.rect))

        // The initial config and display info are emitted from the CPU pool, so the combined
        // stream may first fire off the main thread.
        cpuPoolExecutor.execute {
            userProfile.appConfig?.let { config ->
                appConfigPublishSubject.onNext(config)
            }
            displayInfoPublishSubject.onNext(displayInfo)
        }

        // Waits until scrolling has paused for 300 ms and drops repeated row sets. It then maps
        // rows to visible items and those items to articles on the UI thread.
        visibleIndexesOnScrollingChangedPublisher
            .debounce(300L, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .observeOn(UiScheduler.scheduler)
            .map { visibleIndexes ->
                visibleIndexesOnRows(visibleIndexes)
            }
            .map { indexes ->
                articlesForIndexes(indexes)
            }
            .subscribe(visibleNewsArticlesPublisher)

        // combineLatest keeps the latest value. The first pass invalidates ads, then a zero-delay
        // post replaces that value with makeNone, so later source changes reuse none.
        updatePublishSubject.onNext(UpdateParameters.makeInvalidateAds())
        AndroidVersionUtils.currentLooperHandler().postDelayed(0) {
            updatePublishSubject.onNext(UpdateParameters.makeNone())
        }
        // The failure text comes from the locale context, not from the layout resources.
        loadingFailedView?.text = localeContext.getString(R.string.ui_news_loading_failed_text)
    }

    /**
     * Only ACTION_UP is handled. The first row whose pixel rect contains the point is picked, and
     * the point is shifted by that row's horizontal scroll so it lands in the row's content
     * coordinates.
     */
    private fun tapAction(event: MotionEvent?): SelectionItemAction {
        if (event == null || event.action != MotionEvent.ACTION_UP) {
            return SelectionItemAction.NOT_HANDLED
        }

        val x = event.x
        val y = event.y

        val rowIndex = rowFrames.indexOfFirst {
            it.toAndroidRectInPixels().contains(x.toInt(), y.toInt())
        }

        if (rowIndex == -1) {
            return SelectionItemAction.NOT_HANDLED
        }

        // A row that was hit but has no attached controller is treated as not handled.
        val rowController = rowViewControllers[rowIndex] ?: return SelectionItemAction.NOT_HANDLED

        // Converted to points to match the tap coordinates and the layout rects.
        val horizontalOffset = rowController.scrollView.scrollX.toDouble().pxToPoints()
        val layoutPoint = MutableLayoutPoint(x.toDouble().pxToPoints(), y.toDouble().pxToPoints()).moving(horizontalOffset, 0.0)

        return delegate.get()?.didSelectItem(layoutPoint, this@News3000ListController) ?: SelectionItemAction.NOT_HANDLED
    }

    val visibleNewsIndexesObservable: Observable<Set<NewsListIndex>>
        get() {
            return visibleNewsIndexPublisher
        }

    val visibleNewsArticlesObservable: Observable<Collection<NewsArticle>>
        get() {
            return visibleNewsArticlesPublisher
        }

    val requestFeedRefreshObservable: Observable<Unit>
        get() {
            return requestFeedRefreshPublisher
        }

    val externalUrlOpenObservable: Observable<URL>
        get() {
            return externalUrlOpenPublisher
        }

    /**
     * Indexes directly, so an index outside positionedItems throws. articlesForIndexes skips such
     * indexes instead.
     */
    fun positionedItemAtIndex(index: NewsListIndex): ListPositionedItem {
        return positionedItems[index.row][index.item]
    }

    /**
     * Only publishes the request. The refresh indicator stays on until cancelRefreshing or a view
     * model clears it.
     */
    override fun onRefresh() {
        requestFeedRefreshPublisher.onNext(Unit)
    }

    fun cancelRefreshing() {
        newsListContainer?.isRefreshing = false
    }

    /**
     * The progress bar is always hidden; loading progress is shown through the swipe refresh
     * indicator instead.
     */
    fun setViewModel(viewModel: ViewModel) {
        progressBar?.visibility = View.INVISIBLE
        loadingFailedView?.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer?.isRefreshing = viewModel.isProgressBarVisible || viewModel.isRefreshing
    }

    /**
     * A null feed updates only the loading views. An equal feed is not published again, so only a
     * changed feed triggers a new layout pass and ad preloading.
     */
    fun onFeedUpdated(feed: NewsFeed?) {
        setViewModel(ViewModel.newLoadedViewModel(feed))
        if (feed == null) {
            return
        }
        val previousValue = this.feed
        if (previousValue == null || previousValue != feed) {
            this.feed = feed
            cpuPoolExecutor.execute { newsFeedPublishSubject.onNext(feed) }
            feed.bannerAds?.let { bannerAds ->
                bannerAdViewProvider?.preloadAds(bannerAds.toList())
            }
        }
    }

    /**
     * Throws when the delegate is gone, because a row asking for a view without a delegate cannot
     * be served.
     */
    override fun viewAt(i: Int, rowController: News3000RowScrollViewController): NewsItemView? {
        val delegate = delegate.get() ?: throw IllegalStateException("Delegate was nil but received a delegate call from a row")
        return delegate.viewAt(
            NewsListIndex(rowController.rowIndex, i), this
        )
    }

    override fun releaseView(view: NewsItemView, rowViewController: News3000RowScrollViewController) {
        delegate.get()?.releaseView(view, this)
    }

    override fun scrollableBackground(rowViewController: News3000RowScrollViewController): Int? {
        return delegate.get()?.scrollableBackground(NewsListIndex(rowViewController.rowIndex, 0), this)
    }

    /**
     * Assumes rowIndex is valid for the current frames. displayRowScroller sets it from the same
     * frames.
     */
    override fun itemFrames(rowViewController: News3000RowScrollViewController): List<LayoutRect> {
        return frames[rowViewController.rowIndex]
    }

    /**
     * Uses the screen size from the configuration, not the view's own size. textScale is
     * scaledDensity divided by density; for example, 3.3 / 3.0 gives 1.1.
     */
    private fun displayInfo(config: Configuration): DisplayInfo {
        val displayMetrics = view.resources.displayMetrics
        val viewHeight = config.screenHeightDp
        val viewWidth = config.screenWidthDp
        val density = displayMetrics.density.toDouble()
        val textScale = (displayMetrics.scaledDensity / displayMetrics.density).toDouble()
        return DisplayInfo(
            LayoutRect(0.0, 0.0, viewWidth.toDouble(), viewHeight.toDouble()),
            density,
            textScale,
            Size(viewWidth.toDouble() * density, viewHeight.toDouble() * density),
        )
    }

    /**
     * Updates the URL maker and styling controller first, then republishes display info, which
     * starts a new layout pass.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        val displayInfo = displayInfo(newConfig)
        urlMaker.updateScreenSize(size = displayInfo.screenSize)
        feedStylingController?.setNewViewInfo(ViewInfo(view.context.colorMode(), displayInfo.density, displayInfo.rect))
        displayInfoPublishSubject.onNext(displayInfo)
    }

    /**
     * Adds 10% of the scroll view height as a margin, so rows just outside the viewport get
     * controllers before they appear.
     */
    private val visibleRows: List<Int>
        get() {
            return visibleRowsWithExtraHeightRatio(0.1)
        }

    /**
     * For height 1000, scrollY 2000 and ratio 0.1, yOffset is 100 and the window runs from 1900 to
     * 3200. The margin below the viewport is twice the margin above it.
     */
    private fun visibleRowsWithExtraHeightRatio(extraHeightRatio: Double): List<Int> {
        val scrollView = scrollView ?: return emptyList()

        val width = scrollView.measuredWidth
        val height = scrollView.measuredHeight
        val verticalScroll = scrollView.scrollY
        val yOffset = (height * extraHeightRatio).toInt()
        val visiblePixels = Rect(0, verticalScroll - yOffset, width, verticalScroll + height + yOffset * 2)

        return rowFrames
            .mapIndexedNotNull { index, item ->
                item.toAndroidRectInPixels(rowFrame)
                if (visiblePixels.intersects(rowFrame.left, rowFrame.top, rowFrame.right, rowFrame.bottom)) {
                    return@mapIndexedNotNull index
                } else {
                    return@mapIndexedNotNull null
                }
            }
    }

    private fun reload() {
        // We cannot reload the cells other than in main thread
        UiThreadExecutor.execute {
            reloadItems()
            // Visible indexes are published after every reload because the rows and their items
            // may have changed.
            postVisibleIndexesAfterVisibleRowsChanged()
        }
    }

    /**
     * Recycles every row, recomputes frames, sets the content height, and attaches visible rows.
     * The content height is the largest maxY over all rows, in dp, converted to pixels. No rows
     * leaves the content empty but keeps its old height.
     */
    private fun reloadItems() {
        Assertions.assertMainThread()

        val contentView = contentView ?: return
        removeAllViews()

        frames = delegate.get()?.itemFrames(this) ?: emptyList()
        rowFrames = frames.map {
            if (it.isEmpty()) {
                LayoutRect.zero
            } else {
                // For example, items (0,0,100,50) and (100,0,100,50) union to a row rect of
                // (0,0,200,50).
                it.reduce { acc, frame ->
                    acc.union(frame)
                }
            }
        }

        if (rowFrames.isEmpty()) {
            return
        }

        val maxY = rowFrames.reduce { acc, rect ->
            acc.union(rect)
        }.maxY
        contentView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxY.dpToPixels().toInt())
        for (row in visibleRows) {
            displayRowScroller(row)
        }
    }

    /**
     * The row gets the full view width and its own y and height. removeFromParent comes before
     * addChild because adding a view that still has a parent would fail.
     */
    private fun displayRowScroller(row: Int) {
        val itemFrames = frames[row]
        val rowScroller = dequeueRowScroller()
        rowScroller.setRowData(itemFrames, row)
        rowScroller.delegate = WeakReference(this)
        rowViewControllers[row] = rowScroller
        rowScroller.removeFromParent()
        addChild(rowScroller)
        rowScroller.scrollView.setFrame(LayoutRect(0.0, this.rowFrames[row].y, view.width.toDouble().pxToPoints(), this.rowFrames[row].height))
        rowScroller.reloadItems()
    }

    /**
     * Reuses the most recently recycled controller first, and creates one only when the pool is
     * empty.
     */
    private fun dequeueRowScroller(): News3000RowScrollViewController {
        return unusedRowViewControllers.removeLastOrNull() ?: News3000RowScrollViewController(view.context)
    }

    private fun addChild(controller: News3000RowScrollViewController) {
        contentView?.addView(controller.scrollView)
    }

    private fun recycleRowScrollers(rows: Set<Int>) {
        for (row in rows) {
            recycleRowScroller(row)
        }
    }
    /**
     * A missing row is logged and skipped. Otherwise the view is detached and reset before the
     * controller goes back to the pool.
     */
    private fun recycleRowScroller(row: Int) {
        val rowScroller = rowViewControllers[row]
        if (rowScroller == null) {
            Log.error("No scroller found at $row")
            return
        }
        rowScroller.removeFromParent()
        rowScroller.prepareForReuse()
        rowViewControllers.remove(row)
        unusedRowViewControllers.add(rowScroller)
    }

    private fun removeAllViews() {
        // The keys are copied first because recycleRowScroller removes entries from the map during
        // the loop.
        for (row in rowViewControllers.keys.toIntArray()) {
            recycleRowScroller(row)
        }
    }

    private fun postVisibleIndexesAfterVisibleRowsChanged() {
        // Uses no extra margin, so only rows that actually intersect the viewport count as
        // visible.
        val visibleRows = visibleRowsWithExtraHeightRatio(0.0)
        visibleIndexesOnScrollingChangedPublisher.onNext(visibleRows.toSet())
    }

    /**
     * Rows without an attached controller add nothing.
     */
    internal fun visibleIndexesOnRows(rows: Set<Int>): Set<NewsListIndex> {
        val indexes = mutableSetOf<NewsListIndex>()
        for (row: Int in rows) {
            rowViewControllers[row]?.let { rowController ->
                for (index in rowController.getVisibleIndexes()) {
                    indexes.add(NewsListIndex(row, index))
                }
            }
        }
        return indexes
    }

    /**
     * Skips indexes that no longer exist in positionedItems and items with no article.
     */
    internal fun articlesForIndexes(indexes: Collection<NewsListIndex>): List<NewsArticle> {
        return buildList {
            for (index in indexes) {
                positionedItems.getOrNull(index.row)?.getOrNull(index.item)?.article?.articleItem?.articleInfo?.article?.let {
                    add(it)
                }
            }
        }
    }

    /**
     * An external browser URL takes priority, then articleOpener, then the article fragment.
     * URL(url) throws for a malformed string.
     */
    internal fun onArticleClick(article: NewsArticle): Boolean {
        article.externalBrowserUrl?.let { url ->
            externalUrlOpenPublisher.onNext(URL(url))
            return true
        }
        if (articleOpener != null) {
            articleOpener.invoke(article)
            return true
        }
        return NewsArticleFragment.pushNewsArticleFragment(
            activity,
            userProfile = userProfile,
            articlesDisplayConfiguration = feedConfiguration.articlesDisplayConfiguration,
            navigationSource = NavigationSource.SectionFront(section),
            article,
            feedGroupId = groupId,
            forcedBackTitle = forcedBackTitle,
            content = if (dynamicContent && feedUrl != null && feedProvider != null) NewsArticleFragment.DynamicFeedContent(feedUrl, feedProvider) else null
        )
    }

    /**
     * Nulls the views and providers and disposes every subscription in disposeBag. With dynamic
     * content, the holder's styling controller for this id is also invalidated.
     */
    fun onDestroyView() {
        scrollView = null
        contentView = null
        progressBar = null
        loadingFailedView = null
        newsListContainer = null
        layoutViewProvider = null
        feedStylingController = null
        disposeBag.clear()
        if (dynamicContent) {
            FeedStylingControllerHolder.invalidateFeedStylingController(id)
        }
    }

    fun scrollToTop() {
        scrollView?.scrollTo(0, 0)
    }

    fun viewDidAppear() {
        layoutViewProvider?.viewDidAppear()
    }

    fun viewDidDisappear() {
        layoutViewProvider?.viewDidDisappear()
    }

    /**
     * Ignored once onDestroyView has cleared contentView.
     */
    fun setBackgroundColor(color: Int) {
        contentView?.setBackgroundColor(color)
    }
}
