package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import kotlin.math.roundToLong

/**
 * The column grid of the view, from the first screen layout of the specification whose
 * conditional holds. Expressions see it as "root".
 */
class ScreenLayouter(
    private val context: EvaluationContext,
    private val layoutSpec: LayoutSpecification,
    private val screenLayout: ScreenLayout,
    private val sectionInfo: FeedSectionInfo,
    private val viewInfo: ViewInfo,
) : EvaluationNamespace {
    val width: Double get() = viewInfo.bounds.width

    /**
     * Never below one column, so columnWidth never divides by zero; "numberOfColumns" sees this
     * clamped value.
     */
    fun getNumberOfColumns(): Int = screenLayout.numberOfColumns.coerceAtLeast(1)

    val columnWidth: Double
        get() {
            val columns = getNumberOfColumns()
            // e.g. width 360, margins 16, spacing 8 and 3 columns give (360 - 32 - 16) / 3 = 104.
            return (width - 2 * screenLayout.horizontalMargin - (columns - 1) * screenLayout.columnSpacing) / columns
        }

    val origin: LayoutPoint
        get() = LayoutRect.point(screenLayout.horizontalMargin, screenLayout.topMargin)

    /**
     * The section's colour, unless the screen layout gives one.
     */
    val backgroundColor: DisplayColorVariants
        get() = screenLayout.backgroundColor?.let { evaluate(it, context) as? DisplayColorVariants }
            ?: sectionInfo["backgroundColor"] as? DisplayColorVariants
            ?: DisplayColorVariants.clear

    /**
     * Null when the specification has no reordering or its conditional doesn't hold; throws when
     * the conditional fails to evaluate.
     */
    val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule?
        get() = layoutSpec.layoutModifiers.smallGroupItemReordering?.takeIf {
            // Evaluated again on every read; nothing is cached.
            evaluateConditional(it.conditional, context)
        }?.rule

    /**
     * The width of a span of columns with the spacing between them; a span outside 1 to the number
     * of columns is clamped to it.
     */
    fun availableWidth(columns: Int): Double {
        // With the numbers above, availableWidth(2) is 2 × 104 + 8 = 216; 0 counts as 1 and 5
        // counts as 3.
        val span = columns.coerceIn(1, getNumberOfColumns())
        return span * columnWidth + (span - 1) * screenLayout.columnSpacing
    }

    /**
     * column is zero-based and not clamped; with the numbers above, column 1 starts at 16 + 112 =
     * 128.
     */
    fun originX(column: Int): Double =
        screenLayout.horizontalMargin + column * (columnWidth + screenLayout.columnSpacing)

    /**
     * Rounds to whole pixels of the view.
     */
    fun makeRounder(): (Double) -> Double {
        // The scale is read once, when the rounder is made. At scale 3, 10.2 becomes 30.6, then
        // 31, then 10.333. A NaN value throws.
        val scale = viewInfo.scale
        return { value -> (value * scale).roundToLong() / scale }
    }

    /**
     * Values are computed on each lookup; an unknown name gives null.
     */
    override fun get(name: String): Any? = when (name) {
        "width" -> width
        "numberOfColumns" -> getNumberOfColumns()
        "columnWidth" -> columnWidth
        "columnSpacing" -> screenLayout.columnSpacing
        "horizontalMargin" -> screenLayout.horizontalMargin
        "backgroundColor" -> backgroundColor
        "section" -> sectionInfo
        "view" -> viewInfo
        else -> null
    }

    companion object {
        /**
         * Null when no screen layout's conditional holds for the view; the conditionals see the
         * view as "view" and the section as "section".
         */
        internal fun make(
            assetAccess: AssetAccess,
            formatters: DateFormatters,
            functionEnvironment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            sectionInfo: FeedSectionInfo,
            viewInfo: ViewInfo,
            referenceSize: Double,
            typefaceMetrics: TypefaceMetrics,
        ): ScreenLayouter? {
            // The map on the right wins, so "view" and "section" replace any standard function
            // with those names.
            val names = makeStandardFunctionsMap(functionEnvironment) + mapOf(
                "view" to viewInfo,
                "section" to sectionInfo,
            )
            // This context has only the functions, view and section, not the specification's
            // colours, templates or text styles. It is kept for backgroundColor and the reordering
            // conditional.
            val context = DefaultContext(
                assetAccess,
                formatters,
                Fonts.make(layoutSpec),
                ValueScaler(viewInfo.scale, referenceSize),
                MapNamespace(names),
                typefaceMetrics,
            )
            // Order in the specification matters: the first conditional that holds wins, and later
            // ones are not evaluated.
            val screenLayout = layoutSpec.screenLayouts.firstOrNull {
                try {
                    // A conditional that throws or doesn't give a Boolean is logged and skipped,
                    // not fatal.
                    evaluateConditional(it.conditional, context)
                } catch (e: Exception) {
                    log.warn("Error evaluating screen layout conditional", e, mapOf("conditional" to it.conditional))
                    false
                }
            } ?: return null
            return ScreenLayouter(context, layoutSpec, screenLayout, sectionInfo, viewInfo)
        }
    }
}
