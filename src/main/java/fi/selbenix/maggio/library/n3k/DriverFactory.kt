/*
 * Assembles a Driver for one view from a layout specification by building shared date formatters
 * and a function environment, resolving a screen layout, then constructing column, placement and
 * size calculators around it. The same formatters, function environment, value scaler and screen
 * layout instances go to several calculators. The screen layout must resolve first, since every
 * calculator depends on it.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting

/**
 * Holds the inputs that stay fixed across calls, while makeDriver takes the per-call ones.
 */
public data class DriverFactory(
    val articleDateFormatter: NewsArticleDateFormatting,
    val clock: Clock,
    val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles
) {
    public fun makeDriver(
        assetAccess: AssetAccess,
        layoutSpec: LayoutSpecification,
        log: StylingLog,
        sectionInfo: FeedSectionInfo,
        referenceSize: Double,
        userIsSignedInProvider: UserIsSignedInProvider,
        viewInfo: ViewInfo
    ): Driver? {
        val formatters = DateFormatters.makeFromLayoutSpec(layoutSpec)
        val functionEnvironment = LiveFunctionEnvironment(userIsSignedInProvider)

        // A null layout ends the build: the view info is logged and makeDriver returns null rather
        // than a partial driver.
        val screenLayout = ScreenLayouter.make(
            assetAccess,
            formatters,
            functionEnvironment,
            layoutSpec,
            log,
            sectionInfo,
            viewInfo,
            referenceSize,
            typefaceMetrics
        ) ?: run {
            log.warn("Couldn't find a screen layout for view", data = mapOf("viewInfo" to viewInfo))
            return null
        }

        // Built from the view's scale and the reference size, and shared by the context, placement
        // and size calculators.
        val valueScaler = ValueScaler(viewInfo.scale, referenceSize)
        val fonts = Fonts(listOf())
        // Used only by the placement step, where it is wrapped in PlaceCalc.
        val context = DefaultContext(
            assetAccess,
            formatters,
            fonts,
            valueScaler,
            EmptyNamespace,
            typefaceMetrics
        )

        val columnPositionCalculator = ColumnPositionCalculator(screenLayout)
        val placementCalculator = PlacementCalculator(
            assetAccess,
            formatters,
            functionEnvironment,
            layoutSpec,
            log,
            PlaceCalc(context),
            screenLayout.makeRounder(),
            valueScaler,
            screenLayout,
            typefaceMetrics
        )
        val sizeCalculator = SizeCalculator.make(
            articleDateFormatter,
            assetAccess,
            formatters,
            functionEnvironment,
            layoutSpec,
            log,
            valueScaler,
            screenLayout,
            typefaceMetrics,
            viewInfo,
            savedArticles
        )
        return Driver(
            columnPositionCalculator,
            log,
            placementCalculator,
            screenLayout,
            sizeCalculator
        )
    }
}
