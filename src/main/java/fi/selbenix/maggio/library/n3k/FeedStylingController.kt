/*
 * Lays out a news feed on one background thread and publishes the result to observers. A load call
 * builds a Source from the feed hash, the view info and the saved article ids. If that Source
 * matches the last one, it emits only on the skip stream. Otherwise it makes a driver, lays out
 * the rows, adjusts them for real banner heights, caches the output, and emits the images and then
 * the layout. Later height changes edit the cached output on the same executor and re-emit it. A
 * view info change clears both streams.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.news.NewsFeedSection
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executors

class FeedStylingController(val driverFactory: DriverFactory) {
    /**
     * Equality across all three fields decides whether load re-runs layout, so a change in saved
     * articles alone forces a new layout.
     */
    data class Source(
        val feedHash: String,
        val viewInfo: ViewInfo,
        val savedArticleIds: Set<String>
    )

    /**
     * A single thread runs every load and height change in the order they were submitted, so cache
     * and source edits never interleave.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val log = StylingLog()
    private var source: Source? = null
    /**
     * Holds the last layout, and changeItemHeight edits it in place. It stays null until the first
     * successful layout, so height changes made before that are dropped.
     */
    private var layoutOutputCache: LayoutOutput? = null
    /**
     * Behavior subjects replay the latest value to new subscribers, while the skip subject only
     * reaches current ones.
     */
    private val positionedArticlesSubject: BehaviorSubject<LayoutOutput> = BehaviorSubject.create()
    private val imagesSubject: BehaviorSubject<List<DisplayItem.Image>> = BehaviorSubject.create()
    private val skipLayoutSubject: PublishSubject<Unit> = PublishSubject.create()

    /**
     * While this is null, banners keep the height the driver gave them.
     */
    var adStorage: FrontSectionBannerAdStorage? = null

    fun load(
        items: List<NewsItem>,
        feedHash: String,
        section: NewsFeedSection?,
        spec: LayoutSpecification,
        assetAccess: AssetAccess,
        referenceSize: Double,
        viewInfo: ViewInfo,
        onlyNonVaryingChanged: Boolean,
        logContext: Map<String, Any?>? = null,
        userIsSignedInProvider: UserIsSignedInProvider
    ) {
        // Wraps the nullable section in FeedSectionInfo and delegates to the overload below.
        load(
            items,
            feedHash,
            FeedSectionInfo(section),
            spec,
            assetAccess,
            referenceSize,
            viewInfo,
            onlyNonVaryingChanged,
            logContext,
            userIsSignedInProvider
        )
    }

    fun load(
        items: List<NewsItem>,
        feedHash: String,
        sectionInfo: FeedSectionInfo,
        spec: LayoutSpecification,
        assetAccess: AssetAccess,
        referenceSize: Double,
        viewInfo: ViewInfo,
        onlyNonVaryingChanged: Boolean,
        logContext: Map<String, Any?>? = null,
        userIsSignedInProvider: UserIsSignedInProvider
    ) {
        Log.debug("Start feed layout")
        // Layout is asynchronous: load returns before any of this runs.
        executor.execute {
            log.clearContext()
            if (logContext != null) log.addContext(logContext)

            // A missing saved-article value counts as an empty set, so Source comparison still
            // works.
            val savedArticleIds = driverFactory.savedArticles.currentArticles.value ?: emptySet()

            val newSource = Source(
                feedHash = feedHash,
                viewInfo = viewInfo,
                savedArticleIds = savedArticleIds
            )

            // onlyNonVaryingChanged forces layout even when the Source is equal. The Source is
            // stored before the driver is made, so a later identical call is skipped even if this
            // one produced nothing.
            if (newSource == source && !onlyNonVaryingChanged) {
                Log.debug("Skipping layout because source didn't change")
                skipLayoutSubject.onNext(Unit)
                return@execute
            } else {
                source = newSource
            }

            val driver = driverFactory.makeDriver(
                assetAccess = assetAccess,
                layoutSpec = spec,
                log = log,
                sectionInfo = sectionInfo,
                referenceSize = referenceSize,
                userIsSignedInProvider = userIsSignedInProvider,
                viewInfo = viewInfo
            )
            // Nothing is emitted and the previous cached output stays in place.
            if (driver == null) {
                log.warn("Couldn't create a driver for view", data = mapOf("viewInfo" to viewInfo))
                return@execute
            }

            val positionedItems = driver.process(items, spec)

            // This runs before caching and emitting, so observers only ever see the ad-adjusted
            // frames.
            changeItemHeightsWithAds(positionedItems)
            val backgroundColorGroup = driver.screenLayouter.backgroundColor
            val layoutOutput = LayoutOutput(backgroundColorGroup?.toColorGroup(), positionedItems)
            layoutOutputCache = layoutOutput

            // Only rows that start with an article contribute images
            val imageOnlyPositionedItems = positionedItems
                .map { itemsOnRow -> if (itemsOnRow.firstOrNull() is ListPositionedItem.Article) itemsOnRow.mapNotNull {
                    value -> (value as? ListPositionedItem.Article)?.positionedArticle
                } else null }
                .mapNotNull { itemsOnRow -> itemsOnRow }
            // For example, a row of [Article, BannerAd] contributes its article. A row of
            // [SectionTitle, Article] contributes nothing, because only rows whose first item is
            // an article are kept.
            val images = FeedStylingControllerKt.findImages(imageOnlyPositionedItems.flatten())

            // Images are emitted before the layout for the same pass.
            imagesSubject.onNext(images)
            positionedArticlesSubject.onNext(layoutOutput)
        }
    }

    // Resizes banner ads to their rendered view height and shifts all following items accordingly
    private fun changeItemHeightsWithAds(positionedItems: List<List<ListPositionedItem>>) {
        val adStorage = this.adStorage ?: return

        // Each banner adds its growth to the offset, and every later item's y is shifted by the
        // running total. For example, a banner laid out at 250 whose view measures 300 dp with 20
        // padding becomes 320, so everything after it moves down 70.
        var offset = 0.0

        for (items in positionedItems) {
            for (listPositionedItem in items) {
                when (listPositionedItem) {
                    is ListPositionedItem.Article -> {
                        val positionedItem = listPositionedItem.positionedArticle.positionedItem
                        val movedFrame = positionedItem.frame.moving(0.0, offset)
                        positionedItem.frame.y = movedFrame.y
                    }
                    is ListPositionedItem.SectionTitle -> {
                        val positionedItem = listPositionedItem.title.positionedItem
                        val movedFrame = positionedItem.frame.moving(0.0, offset)
                        positionedItem.frame.y = movedFrame.y
                    }
                    is ListPositionedItem.BannerAd -> {
                        val bannerAd = listPositionedItem.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
                        val positionedItem = listPositionedItem.bannerAd.positionedItem
                        val movedFrame = positionedItem.frame.moving(0.0, offset)
                        positionedItem.frame.y = movedFrame.y

                        // A banner with no stored view keeps its height, and the offset does not
                        // change.
                        val bannerView = adStorage.get(bannerAd.id) ?: continue
                        val originalHeight = positionedItem.frame.height
                        val adPadding = (positionedItem.displayItem as? DisplayItem.Styling)?.padding?.height
                        val refreshedBannerHeight =
                            Helpers.convertPixelsToDp(bannerView.context, bannerView.height.toFloat()).toDouble()
                        val newHeight = (adPadding ?: 0.0) + refreshedBannerHeight
                        positionedItem.frame.height = newHeight
                        offset += newHeight - originalHeight
                    }
                }
            }
        }
    }

    private fun invalidate() {
        // Only the streams are cleared; the cache and the source keep their values.
        imagesSubject.onNext(emptyList())
        positionedArticlesSubject.onNext(LayoutOutput(null, emptyList()))
    }

    /**
     * A banner ad's view reports its rendered height in pixels; its row gets that height plus the
     * banner's padding.
     */
    fun bannerAdHeightChanged(index: NewsListIndex, height: Int, padding: EdgeInsets?) {
        changeItemHeight(index, (padding?.height ?: 0.0) + height.toDouble().pxToPoints())
    }

    fun changeItemHeight(index: NewsListIndex, height: Double) {
        // Runs on the layout thread, and mutates the cached frames in place before republishing
        // the same object.
        executor.execute {
            val layoutOutput = layoutOutputCache ?: return@execute

            // This holds the height difference of the target row, and it is added to the y of
            // every item in the rows after it. For example, if row 3 goes from 200 to 260, every
            // item in rows 4 onward moves down 60, and rows 0 to 2 are untouched.
            var heightAddedOnSection = 0.0
            var rowIndex = 0

            for (items in layoutOutput.positionedItems) {
                for (listPositionedItem in items) {
                    if (rowIndex == index.row) {
                        // A row with several items is logged but still fully resized. The shift
                        // then comes from the row's last item.
                        if (items.size > 1) {
                            Log.error("This method should only used to increase the height of single item in a row")
                        }
                        heightAddedOnSection = height - listPositionedItem.positionedItem.frame.height
                        listPositionedItem.positionedItem.frame.height = height
                    } else if (rowIndex > index.row) {
                        val frame = listPositionedItem.positionedItem.frame
                        frame.y = frame.y + heightAddedOnSection
                    }
                }

                rowIndex += 1
            }

            // The same mutated object is re-emitted, so subscribers receive the reference they
            // already hold.
            positionedArticlesSubject.onNext(layoutOutput)
        }
    }

    /**
     * These getters expose the subjects only as Observables, so callers cannot emit.
     */
    val imagesObservable: Observable<List<DisplayItem.Image>>
        get() = imagesSubject

    val positionedArticles: Observable<LayoutOutput>
        get() = positionedArticlesSubject

    val skipLayoutObservable: Observable<Unit>
        get() = skipLayoutSubject

    fun setNewViewInfo(viewInfo: ViewInfo) {
        // Before any load, source is null, so any view info invalidates. The stored source is not
        // updated here.
        if (source?.viewInfo != viewInfo) invalidate()
    }
}
