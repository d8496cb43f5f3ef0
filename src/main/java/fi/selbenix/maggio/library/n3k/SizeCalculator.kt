/*
 * Turns a list of feed items into sized display trees by evaluating a layout specification's
 * expressions against a namespace built for each item. displayItems picks a layout for each item
 * through layoutSelector, then sizes the items one at a time, so that each item's namespace can
 * read the local values of every earlier item that sized successfully through "previous". Sizing
 * descends through the internal displayItem dispatcher into per-node methods. Most node kinds have
 * a wrapper that pushes log context, catches exceptions and returns null, paired with a throwing
 * variant that runs a block built by the node inside a pooled evaluation context. Text nodes
 * become spannable strings whose spans carry alignment, typeface, size, color and an optional
 * link.
 */
package fi.selbenix.maggio.library.n3k

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan

import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ContainerContentNode
import fi.selbenix.common.appconfig.n3k.ElementPadding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.FragmentNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedGradient
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextNodeJoin
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import fi.selbenix.maggio.library.util.LocaleContextHolder

import java.text.NumberFormat
import java.util.ArrayList
import java.util.Date

import kotlin.math.roundToInt

/**
 * Holds no per-item state apart from the evaluation-context pool and the number formatter, so one
 * instance can size many items in sequence; make builds an instance from its collaborators.
 * constantNamespace is the shared base layer under every item's "self" namespace.
 */
class SizeCalculator(
    val articleDateFormatter: NewsArticleDateFormatting,
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val fonts: Fonts,
    val layoutSelector: LayoutSelector,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val rounder: (Double) -> Double,
    val savedArticles: SavedArticles,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
    val constantNamespace: EvaluationNamespace,
) {
    /**
     * Pool of reusable evaluation contexts. inContextWithNamespace takes a context from the end of
     * the list and puts it back after use, so nested evaluations each get their own context.
     */
    private var evaluationContexts: MutableList<MutableNamespaceContext> = mutableListOf()
    /**
     * The locale is read once, at construction, so a later locale change does not affect numbers
     * formatted by this instance.
     */
    private val numberFormatter: NumberFormat = NumberFormat.getInstance(LocaleContextHolder.INSTANCE.localeContext.locale)

    /**
     * With no fraction digits and grouping on, 1234567 formats with locale grouping separators
     * (for example "1,234,567" in an English locale), and a fractional value would be rounded to a
     * whole number.
     */
    init {
        numberFormatter.maximumFractionDigits = 0
        numberFormatter.isGroupingUsed = true
    }

    /**
     * Runs in two passes: it first resolves a layout for every item and drops items whose layout
     * is ignored or not found, then it sizes the rest in input order. The returned list can be
     * shorter than itemInfos, because items without a layout or whose sizing returns null are left
     * out.
     */
    fun displayItems(itemInfos: List<ItemInfo>, layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty): List<SizedItem> {
        class Params (
            val info: ItemInfo,
            val itemLayout: ItemLayout,
        )

        val articleTitles = ArrayList<Params>()
        for (info in itemInfos) {
            /**
             * Ignore drops the item silently. NotFound drops it too, but first logs a warning with
             * the identifying fields for that item kind.
             */
            val itemLayout: ItemLayout? = when (val layout = layoutSelector.layout(info, constantNamespace)) {
                is SelectedLayout.Layout -> layout.itemLayout
                is SelectedLayout.Ignore -> null
                is SelectedLayout.NotFound -> {
                    when(info) {
                        is ItemInfo.Article -> log.warn("Couldn't find layout for article", null, mapOf(
                            "title" to (info.info.article.title ?: "(no title)"),
                            "id" to NewsArticleIdentification(info.info.article)))

                        is ItemInfo.Title -> log.warn("Couldn't find layout for title", null, mapOf(
                            "title" to info.info.title,
                        ))

                        is ItemInfo.BannerAd -> log.warn("Couldn't find layout for banner ad", null, mapOf(
                            "id" to info.info.bannerAd.id,
                        ))
                    }
                    null
                }
            }
            /**
             * Only items with a resolved layout reach the sizing pass.
             */
            if (itemLayout == null) { continue }
            val param = Params(info, itemLayout)
            articleTitles.add(param)
        }

        // Values of the items sized so far, exposed to later items as "previous"
        val sizedTitles: ArrayList<Map<String, Any?>> = arrayListOf()
        // Items are sized strictly in order, because each call reads sizedTitles as it stands at
        // that point. An item that fails to size is not added, so "previous" lists only the
        // successful items, in order.
        return articleTitles.mapNotNull { param ->
            displayItem(param.info, param.itemLayout, sizedTitles, layoutModifiers)?.also { calculatedTitle ->
                val previousTitle = calculatedTitle.names.toMutableMap()
                (param.info as? ItemInfo.Article)?.let { previousTitle.put("article", it.info.article) }
                // The entry holds every local value written into that item's namespace during
                // sizing; article items also get the raw article under "article", which overwrites
                // any local value with that key.
                sizedTitles.add(previousTitle)
            }?.item
        }
    }

    /**
     * item is the sized result. names is a snapshot of the item's local namespace values, which
     * becomes that item's entry in the "previous" list seen by later items.
     */
    data class SizingResult (
        val item: SizedItem,
        val names: Map<String, Any?>,
    )

    /**
     * Builds a two-layer namespace (the constant names plus a "self" map for this item), evaluates
     * the layout's column span, converts it to a width with screenLayouter, and sizes the layout's
     * root content. A null column span or a null root result makes the whole item null, so it is
     * dropped.
     */
    private fun displayItem(
        info: ItemInfo,
        layout: ItemLayout,
        previous: List<Map<String, Any?>>,
        layoutModifiers: StylingLayoutModifiers,
    ): SizingResult? {
        return when (info) {
            is ItemInfo.Article -> {
                // This context is popped in the finally block below, so it is removed even on the
                // early return taken when the column span is null.
                log.addContext(mapOf(
                    "title" to (info.info.article.title ?: "(no title)"),
                    "id" to NewsArticleIdentification(info.info.article),
                ))

                try {
                    val articleNamespace = mapOf(
                        "article" to EvaluationNamespaceArticleWrapper(info.info.article),
                        "articleInfo" to info.info,
                        "root" to screenLayouter,
                        "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                            assetAccess = assetAccess,
                            scaler = scaler,
                        ),
                        "previous" to EvaluationNamespaceCollectionWrapper(previous),
                        "savedArticles" to savedArticles,
                    )
                    val namespace = SplitNamespace(
                        constantNamespace,
                        mapOf("self" to articleNamespace),
                    )
                    // A null column span skips the item entirely; no width is computed and nothing
                    // is sized.
                    val availableColumns = layoutColumnSpan(layout, namespace) ?: return null
                    val layoutWidth = screenLayouter.availableWidth(availableColumns)
                    // Only articles pass a forced height, looked up by the article's original
                    // index in layoutModifiers; title and banner items pass null here.
                    val title = stylingItem(layout.content, info, null, layoutWidth, layoutModifiers.forcedHeight(info.info.article.originalIndex), availableColumns, layoutModifiers, namespace)
                    if (title == null) {
                        null
                    } else {
                        // names is taken after sizing, so it includes every value the node methods
                        // wrote into the namespace while the content was laid out.
                        SizingResult(
                            item = SizedItem.Article(ArticleItem(info.info, title)),
                            names = namespace.getAllLocalValues(),
                        )
                    }
                } finally {
                    log.popContext()
                }
            }

            is ItemInfo.Title -> {
                log.addContext(mapOf(
                    "title" to info.info.title,
                    "type" to info.info.type,
                ))

                try {
                    // Unlike the article branch, "previous" is placed in the map as the plain list
                    // here, without the collection wrapper.
                    val titleNamespace = mapOf(
                        "titleInfo" to info.info,
                        "root" to screenLayouter,
                        "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                            assetAccess = assetAccess,
                            scaler = scaler,
                        ),
                        "previous" to previous,
                        "savedArticles" to savedArticles,
                    )
                    val namespace = SplitNamespace(
                        constantNamespace,
                        mapOf("self" to titleNamespace),
                    )
                    val availableColumns = layoutColumnSpan(layout, namespace) ?: return null
                    val layoutWidth = screenLayouter.availableWidth(availableColumns)
                    val title = stylingItem(layout.content, info, null, layoutWidth, null, availableColumns, layoutModifiers, namespace)
                    if (title == null) {
                        null
                    } else {
                        SizingResult(
                            item = SizedItem.Title(TitleItem(info.info, title)),
                            names = namespace.getAllLocalValues(),
                        )
                    }
                } finally {
                    log.popContext()
                }
            }

            is ItemInfo.BannerAd -> {
                // Banner ads push no log context, so this branch has no try/finally, and its
                // namespace lacks the info and asset image entries that the other two kinds
                // provide.
                val bannerAdNamespace = mapOf(
                    "root" to screenLayouter,
                    "previous" to previous,
                    "savedArticles" to savedArticles,
                )

                val namespace = SplitNamespace(
                    constantNamespace,
                    mapOf("self" to bannerAdNamespace)
                )

                val availableColumns = layoutColumnSpan(layout, namespace)
                    ?: return null
                val layoutWidth = screenLayouter.availableWidth(availableColumns)

                val bannerAd = stylingItem(layout.content, info, null, layoutWidth, null, availableColumns, layoutModifiers, namespace)
                    ?: return null

                SizingResult(
                    SizedItem.BannerAd(BannerAdItem(info.info, bannerAd)),
                    names = namespace.getAllLocalValues(),
                )
            }
        }
    }

    /**
     * Dispatches one layout node to its sizing method. Every kind except container yields zero or
     * one element, and a failed child becomes an empty list instead of aborting its parent.
     * Containers can yield any number of elements, and a spacer always yields exactly one.
     */
    internal fun displayItem(node: LayoutNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, columns: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): List<DisplayItem> {
        return when (node) {
            is LayoutNode.StylingContent -> {
                // Nested styling content gets no forced height; only an item's root content, sized
                // in the private displayItem, can receive one.
                stylingItem(node.node, info, availableHeight, layoutWidth, null, columns, layoutModifiers, namespace)?.let { listOf(it) } ?: listOf()
            }

            is LayoutNode.ContainerContent -> {
                containerItem(node.node, info, availableHeight, layoutWidth, columns, layoutModifiers, namespace)
            }

            is LayoutNode.Rectangle -> {
                rectangleItem(node.node, layoutWidth, namespace)?.let { listOf(it) } ?: listOf()
            }

            is LayoutNode.Text -> {
                textItem(node.node, info, availableHeight, layoutWidth, namespace)?.let { listOf(it) } ?: listOf()
            }

            is LayoutNode.ForEach -> {
                forEachItem(node.node, info, layoutWidth, columns, layoutModifiers, namespace)?.let { listOf(it) } ?: listOf()
            }

            is LayoutNode.Fragment -> {
                fragmentItem(node.node, info, availableHeight, layoutWidth, columns, layoutModifiers, namespace)?.let { listOf(it) } ?: listOf()
            }

            is LayoutNode.Image -> {
                imageItem(node.node, info, availableHeight, layoutWidth, layoutModifiers, namespace)?.let { listOf(it) } ?: listOf()
            }

            LayoutNode.Spacer -> {
                listOf(DisplayItem.Spacer)
            }
        }
    }

    /**
     * Accepts the four color representations and returns null for anything else, including null,
     * after logging a warning. A plain Int or a single Color is used for both the light and the
     * dark variant.
     */
    internal fun color(value: Any?): DisplayColorVariants? {
        if (value is DisplayColorVariants) {
            return value
        }

        if (value is Int) {
            return DisplayColorVariants(value, value)
        }

        if (value is ColorVariants) {
            return DisplayColorVariants.specColors(value)
        }

        if (value is Color) {
            return DisplayColorVariants(value.asColorInt, value.asColorInt)
        }

        log.warn("Can't convert a value to a color", null, mapOf("value" to value))
        return null
    }

    /**
     * Children are sized in declaration order against the same namespace, so values that an
     * earlier child writes into it are visible to later siblings. Their results are flattened into
     * one list.
     */
    private fun containerItem(node: ContainerContentNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, columns: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): List<DisplayItem> {
        return node.content
            .flatMap { displayItem(it, info, availableHeight, layoutWidth, columns, layoutModifiers, namespace) }
    }

    /**
     * Colors and locations are built from the same gradient.colors list in the same order, so
     * index i of each refers to the same stop. Unlike most methods here, an unresolvable color
     * throws InvalidColorException instead of returning null.
     */
    internal fun displayGradient(gradient: ParsedGradient, namespace: SplitNamespace): DisplayGradient {
        return DisplayGradient(
            startPoint = LayoutPoint.fromGradientPoint(gradient.startPoint),
            endPoint = LayoutPoint.fromGradientPoint(gradient.endPoint),
            type = DisplayGradientType.fromGradientKind(gradient.kind),
            colors = gradient.colors.map { c ->
                val value = namespace.value(c.color) ?: throw InvalidColorException(c)
                color(value) ?: throw InvalidColorException(value)
            },
            locations = gradient.colors.map { c -> c.position },
        )
    }

    /**
     * Resolves each side through padding(), so every side may be either a fixed scaled value or an
     * expression evaluated in the namespace.
     */
    internal fun edgeInsets(padding: ElementPadding, namespace: EvaluationNamespace): EdgeInsets {
        return when (padding) {
            is ElementPadding.AllSides -> {
                // The arguments go to EdgeInsets positionally in the order top, left, bottom,
                // right, so the order must match its constructor.
                EdgeInsets(
                    padding(padding.top, namespace),
                    padding(padding.left, namespace),
                    padding(padding.bottom, namespace),
                    padding(padding.right, namespace),
                )
            }
            is ElementPadding.Directional -> {
                // Horizontal is passed before vertical.
                EdgeInsets.directional(
                    padding(padding.horizontal, namespace),
                    padding(padding.vertical, namespace),
                )
            }
            is ElementPadding.Single -> {
                EdgeInsets.uniform(padding(padding.padding, namespace))
            }
        }
    }

    /**
     * Same pattern as the other node wrappers: push a log context key, delegate to the throwing
     * variant, turn any Exception into a warning and a null result, and pop the context in finally
     * so the log stack stays balanced.
     */
    private fun forEachItem(node: ForEachNode, info: ItemInfo, layoutWidth: Double, columns: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        log.addContextKey("forEach.source", node.source)
        try {
            return throwingForEachItem(node, info, layoutWidth, columns, layoutModifiers, namespace)
        } catch (exception: Exception) {
            log.warn("Error processing foreach node", exception)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Catches Throwable rather than Exception, so even errors from the date formatter become a
     * null result after a warning.
     */
    private fun formatDate(date: Date, format: String, namespace: EvaluationNamespace): String? {
        return try {
            dateFormatters.formatDate(
                date = date,
                isDateOnlyDate = false,
                formatReference = format,
                context = makeEvaluationContext(namespace),
            )
        } catch (assertion: Throwable) {
            log.warn("Failed to format date", assertion, mapOf("formatReference" to format))
            null
        }
    }

    /**
     * Formats an article's date, appending the updated date when it differs. It returns "" when
     * the article has no date, null when the article date cannot be formatted, and otherwise the
     * article date alone or both dates combined through a localized placeholder string.
     */
    private fun formatText(
        article: NewsArticle,
        format: String,
        namespace: EvaluationNamespace,
    ): String? {
        // This reserved format reference bypasses dateFormatters and the namespace entirely.
        if (format == "builtin.newsDateFormat") {
            return articleDateFormatter.formatDate(article)
        }

        // A missing date yields an empty, non-null string, so callers treat it as success and
        // render nothing.
        val articleDate = article.date ?: return ""
        val context = makeEvaluationContext(namespace)

        val formattedArticleDate = runCatching {
            dateFormatters.formatDate(
                date = articleDate,
                isDateOnlyDate = articleDate.isDateOnly,
                formatReference = format,
                context = context,
            )
        }.onFailure { log.warn("Error formatting date", it) }
            .getOrDefault("")

        // Any formatting failure was turned into "" above, so an empty result here means the
        // article date could not be shown.
        if (formattedArticleDate.isEmpty()) {
            return null
        }

        // Failures here only drop the updated date; the article date is still returned.
        val formattedUpdatedDate = runCatching {
            val updatedDate = article.updatedDate
            if (updatedDate != null) {
                // The updated date is formatted with the same format reference, but its namespace
                // adds isUpdateDate and articleDate on top of the caller's namespace, so the
                // format's expressions can tell the two cases apart.
                val updatedDateNamespace = mapOf(
                    "isUpdateDate" to true,
                    "articleDate" to articleDate,
                )

                dateFormatters.formatDate(
                    date = updatedDate,
                    isDateOnlyDate = updatedDate.isDateOnly,
                    formatReference = format,
                    context = makeEvaluationContext(SplitNamespace(namespace, updatedDateNamespace)),
                )
            } else {
                ""
            }
        }.onFailure { log.warn("Error formatting updated date", it) }
            .getOrDefault("")

        // The two dates are combined only when they render differently. If both format to the same
        // text, for example when the update was on the same day and the format shows only the day,
        // just the article date is returned.
        if (!formattedUpdatedDate.isEmpty() && formattedUpdatedDate != formattedArticleDate) {
            return LocaleContextHolder.INSTANCE.getLocaleContext().getString(R.string.ui_article_news_updated_data_placeholder, formattedArticleDate, formattedUpdatedDate)
        }
        return formattedArticleDate
    }

    /**
     * Wrapper for fragment nodes, using the same push, catch, warn and pop pattern as the other
     * node wrappers.
     */
    private fun fragmentItem(node: FragmentNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, columns: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        log.addContextKey("fragment.source", node.source)
        try {
            return throwingFragmentItem(node, info, availableHeight, layoutWidth, columns, layoutModifiers, namespace)
        } catch (exception: Exception) {
            log.warn("Error processing fragment node", exception)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Pushes the image id, source and the node itself as log context so that warnings from the
     * throwing variant can be traced to this image.
     */
    private fun imageItem(node: ImageNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Image? {
        log.addContext(mapOf(
            "image.id" to (node.id ?: "(no id)"),
            "image.source" to node.source,
            "node" to node,
        ))
        try {
            return throwingImageItem(node, info, availableHeight, layoutWidth, layoutModifiers, namespace)
        } catch (exception: Exception) {
            log.warn("Error processing image node", exception)
            return null
        } finally {
            log.popContext()
        }
    }

    // Reuses a pooled evaluation context when one is available
    private fun <T> inContextWithNamespace(namespace: EvaluationNamespace, block: (context: MutableNamespaceContext) -> T): T {
        // Taking the context out of the pool while it is in use means a nested call made from
        // inside block receives a different context, never this one.
        val item = evaluationContexts.removeLastOrNull()?.also {
            it.namespace = namespace
        } ?: makeMutableNamespaceContext(namespace)

        // If block throws, the lines below are skipped and this context is not returned to the
        // pool; a later call then creates a new one.
        val evaluationResult = block(item)
        // Clearing the namespace before pooling keeps a reused context from carrying over the
        // previous caller's values.
        item.namespace = EmptyNamespace
        evaluationContexts.add(item)

        return evaluationResult
    }

    /**
     * Evaluates join.source to a list, renders join.each once per element, and puts the separator
     * between elements. For ["a","b","c"] with separator ", ", the result is "a, b, c". An empty
     * list gives an empty string. A missing source or separator, a non-list source, or an
     * unsupported separator type makes the whole join null.
     */
    internal fun joinedText(join: TextNodeJoin, style: DisplayTextStyle, namespace: SplitNamespace): SpannableString? {
        val context = makeEvaluationContext(namespace)
        fun evaluate(node: ExpressionTreeNode): Any? = evaluate(node, context)

        val sourceValueRaw = evaluate(join.source) ?: run {
            log.warn("No source value found for text join")
            return null
        }
        // Only a List is accepted; other collections and arrays take the warning path.
        val sourceValue = sourceValueRaw as? List<*>
        if (sourceValue == null) {
            log.warn("Text join source must be an array, was $sourceValueRaw")
            return null
        }

        // The separator is evaluated once and converted again for each gap, so its value does not
        // change during the join.
        val separator = evaluate(join.separator) ?: run {
            log.warn("No separator value found for text join")
            return null
        }
        val text = SpannableStringBuilder("")
        // A plain String separator receives the same four spans that spannableString applies to
        // text, taken from the join's style; a SpannableString keeps its own spans.
        fun makeSeparatorSpannableString(input: Any): SpannableString? {
            return if (input is SpannableString) {
                input
            } else if (input is String) {
                SpannableString(input).apply {
                    setSpan(AlignmentSpan.Standard(style.alignment.layoutAlignment), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(CustomTypefaceSpan(style.font.fontDescriptor.typeface), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(AbsoluteSizeSpan(scaler.scaleTextSizeToPixels(style.font.fontDescriptor.size).toInt()), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val color = if (viewInfo.colorMode == ColorMode.LIGHT) style.color.light else style.color.dark
                    setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                log.warn("Text join separator must be a string or an attributed string, was $input")
                null
            }
        }

        // Before the nodes are rendered, joinValue is written into the shared namespace, so each
        // node's expressions see the current element. The value stays set after the join finishes.
        sourceValue.forEachIndexed { i, value ->
            if (i > 0) {
                // The separator is checked before this element's log context is pushed, so
                // returning here leaves the log stack balanced.
                text.append(makeSeparatorSpannableString(separator) ?: return null)
            }
            namespace.set("joinValue", value)
            // The context is pushed only for a non-null element and popped below under the same
            // condition, which keeps the pushes and pops paired.
            value?.let {
                log.addContext(mapOf(
                    "joinValue" to it,
                    "joinValue.type" to it::class.java,
                ))
            }
            // A node that yields null is skipped; only the nodes that produced text are appended.
            join.each.forEach { node ->
                log.addContext(mapOf("join.node.source" to node.source.toString()))
                spannableString(node, context, namespace, style)?.let { string ->
                    text.append(string)
                }
                log.popContext()
            }
            value?.let {
                log.popContext()
            }
        }
        return SpannableString(text)
    }

    /**
     * Returns the item's column count, or null when the columnSpan expression is null, non-numeric
     * or throws. The value is rounded to the nearest integer, with halves going up: 2.5 gives 3
     * and 1.4 gives 1.
     */
    private fun layoutColumnSpan(layout: ItemLayout, namespace: EvaluationNamespace): Int? {
        log.addContextKey("expression", layout.content.columnSpan)
        try {
            val context = makeEvaluationContext(namespace)
            val value = evaluate(layout.content.columnSpan, context) ?: run {
                log.warn("Null value for columnSpan")
                return null
            }
            val double = asDouble(value) ?: run {
                log.warn("Could not cast column span value to double", null, mapOf("value" to value))
                return null
            }
            // roundToInt throws for NaN, which the catch below turns into a warning and a null
            // result.
            return double.roundToInt()
        } catch (exception: Exception) {
            log.warn("Error evaluating columnSpan", exception)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Builds a fresh, non-pooled context for a single evaluation; pooled contexts come from
     * makeMutableNamespaceContext through inContextWithNamespace.
     */
    private fun makeEvaluationContext(namespace: EvaluationNamespace): EvaluationContext {
        return DefaultContext(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            fonts = fonts,
            scaler = scaler,
            namespace = namespace,
            typefaceMetrics = typefaceMetrics,
        )
    }

    /**
     * Same dependencies as makeEvaluationContext, but the result's namespace can be reassigned,
     * which is what lets the pool reuse it.
     */
    private fun makeMutableNamespaceContext(namespace: EvaluationNamespace): MutableNamespaceContext {
        return MutableNamespaceContext(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            fonts = fonts,
            scaler = scaler,
            namespace = namespace,
            typefaceMetrics = typefaceMetrics,
        )
    }

    /**
     * A null expression simply yields null. Any Throwable raised during evaluation is logged with
     * the node description and field name, then rethrown, so callers still see the failure.
     */
    internal fun <Node> optionalEvaluate(node: ExpressionTreeNode?, description: Node, field: String, namespace: EvaluationNamespace): Any? {
        if (node == null) {
            return null
        }

        try {
            return evaluate(node, makeEvaluationContext(namespace))
        } catch (assertion: Throwable) {
            log.warn("Evaluation error", assertion, mapOf(
                "node" to description,
                "field" to field,
                "expression" to node,
            ))
            // The error is rethrown after logging, so the enclosing node wrapper is what finally
            // converts it into a null node.
            throw assertion
        }
    }

    /**
     * Like optionalEvaluate, but the expression is mandatory and only Exceptions are caught,
     * logged and rethrown.
     */
    internal fun <Node> requireEvaluate(node: ExpressionTreeNode, description: Node, field: String, namespace: EvaluationNamespace): Any {
        try {
            return requireEvaluate(node, makeEvaluationContext(namespace))
        } catch (assertion: Exception) {
            log.warn("Evaluation error", assertion, mapOf(
                "node" to description,
                "field" to field,
                "expression" to node,
            ))
            throw assertion
        }
    }

    /**
     * Fixed values are scaled by their unit through the scaler. Expression values are evaluated in
     * the namespace and used as they are, without scaling.
     */
    private fun padding(padding: ParsedPadding, namespace: EvaluationNamespace): Double {
        return when (padding) {
            is ParsedPadding.Value -> {
                scaler.scale(padding.amount, padding.unit)
            }

            is ParsedPadding.Expression -> {
                val value = evaluate(padding.expr, makeEvaluationContext(namespace))
                if (value == null) {
                    log.warn("Nil value for padding expression, returning 0", null, mapOf(
                        "expression" to padding.expr,
                    ))
                    // A null expression result falls back to zero padding instead of failing the
                    // node.
                    0.0
                } else {
                    // A non-null value that is not numeric is left to forceAsDouble.
                    forceAsDouble(value)
                }
            }
        }
    }

    /**
     * Wrapper for rectangle nodes, with the same push, catch and pop pattern as the other node
     * wrappers.
     */
    private fun rectangleItem(node: RectangleNode, layoutWidth: Double, namespace: SplitNamespace): DisplayItem.Rectangle? {
        log.addContextKey("rectangle.id", node.id ?: "(no id)")
        try {
            return throwingRectangleItem(node, layoutWidth, namespace)
        } catch (exception: Exception) {
            log.warn("Error processing rectangle node")
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Produces the styled text of one text node, or null. It resolves the text style, evaluates
     * the source, turns the value into a string (with optional formatting), then spans alignment,
     * typeface, pixel size, color for the current mode and an optional link over the whole string.
     */
    internal fun spannableString(node: TextNode, context: EvaluationContext, namespace: SplitNamespace, style: DisplayTextStyle?): SpannableString? {
        // A node without a source renders nothing, and it does so before the style is even
        // evaluated.
        val source = node.source ?: return null
        val textStyleObject = evaluateExpression(context, node.textStyle) ?: run {
            log.warn("No text style found", null, mapOf(
                "expression" to node.textStyle,
            ))
            return null
        }
        // Style resolution order: a wrapped style, then an appconfig TextStyle converted by
        // DisplayTextStyle.make, then a DisplayTextStyle value, then the caller's style. If none
        // of these applies, the method returns null.
        var textStyle = (textStyleObject as? EvaluationNamespaceTextStyleWrapper)?.textStyle
        if (textStyle == null) {
            if (textStyleObject is fi.selbenix.common.appconfig.n3k.TextStyle) {
                textStyle = DisplayTextStyle.make(textStyleObject, log, typefaceMetrics, context)
            }
            if (textStyle == null) {
                if (textStyleObject is DisplayTextStyle) {
                    textStyle = textStyleObject
                } else if (style == null) {
                    log.warn("No text style found", null, mapOf(
                        "expression" to node.textStyle,
                    ))
                    return null
                }
            }
        }

        // style!! cannot fail here: a null textStyle only gets this far when the caller's style is
        // non-null, because the null case returned above.
        val styleToUse = textStyle ?: style!!
        val sourceValue = evaluateExpression(context, source)
        val string = node.format?.let eachFormat@ { format ->
            val sourceDate = sourceValue as? Date
            if (sourceDate != null) {
                return@eachFormat formatDate(sourceDate, format, namespace) ?: run {
                    log.warn("Failed to format date", null, mapOf(
                        "date" to sourceDate,
                        "format" to format,
                    ))
                    return null
                }
            }

            val sourceText = sourceValue as? EvaluationNamespaceArticleWrapper
            if (sourceText != null) {
                return@eachFormat formatText(sourceText.article, format, namespace) ?: run {
                    log.warn("Failed to format text", null, mapOf(
                        "article" to sourceText.article,
                        "format" to format,
                    ))
                    return null
                }
            }

            val number = sourceValue as? Long
            val formatted = number?.let { numberFormatter.format(it) }
            return@eachFormat formatted ?: run {
                log.warn("Unsupported format source value type", null, mapOf(
                    "sourceValue" to (sourceValue ?: "(null)"),
                ))
                return null
            }
        } ?: let eachNumber@ {
            // Without a format, Long and Int values get locale grouping, Strings are used as they
            // are, and anything else, including null, silently yields null.
            if (sourceValue is Long) {
                return@eachNumber numberFormatter.format(sourceValue)
            }

            if (sourceValue is Int) {
                return@eachNumber numberFormatter.format(sourceValue)
            }

            return@eachNumber sourceValue as? String ?: return null
        }

        // Every span covers the whole string, from 0 to its length, so the text has one style
        // throughout.
        val text = SpannableStringBuilder(string)
        text.setSpan(AlignmentSpan.Standard(styleToUse.alignment.layoutAlignment), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(CustomTypefaceSpan(styleToUse.font.fontDescriptor.typeface), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(AbsoluteSizeSpan(scaler.scaleTextSizeToPixels(styleToUse.font.fontDescriptor.size).toInt()), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        text.setSpan(ForegroundColorSpan(
            if (viewInfo.colorMode == ColorMode.LIGHT) styleToUse.color.light else styleToUse.color.dark
        ), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // A link that does not evaluate to a String is ignored, and the text is still returned
        // without a clickable span.
        node.link?.let { link ->
            val value = evaluateExpression(context, link) as? String ?: return@let

            text.setSpan(CustomClickableSpan(value), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return SpannableString(text)
    }

    private fun evaluateExpression(context: EvaluationContext, node: ExpressionTreeNode): Any? {
        return evaluate(node, context)
    }

    /**
     * Entry point for styling content, used both for an item's root and for nested content.
     * Exceptions are logged and become null, and the log context is popped in finally.
     */
    internal fun stylingItem(node: StylingContentNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, forcedHeight: Double?, columns: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        log.addContextKey("content.id", node.id ?: "(no id)")
        try {
            return throwingStylingItem(node, info, availableHeight, layoutWidth, forcedHeight, columns, layoutModifiers, namespace)
        } catch (exception: Exception) {
            log.warn("Error processing styling node", exception)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Pushes the text id and source as log context, and attaches the node to any warning raised
     * while sizing it.
     */
    internal fun textItem(node: TextNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, namespace: SplitNamespace): DisplayItem.Text? {
        log.addContext(mapOf(
            "text.id" to (node.id ?: "(no id)"),
            "text.source" to (node.source ?: ""),
        ))
        try {
            return throwingTextItem(node, info, availableHeight, layoutWidth, namespace)
        } catch (exception: Exception) {
            log.warn("Error processing text", exception, mapOf("node" to node))
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * The node builds the sizing block with this calculator, so the block can call back into the
     * internal methods here, and the block runs in a pooled context bound to the caller's
     * namespace.
     */
    private fun throwingForEachItem(node: ForEachNode, info: ItemInfo, layoutWidth: Double, columns: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        val block = node.forEachItemBlock(
            calculator = this,
            info = info,
            columns = columns,
            namespace = namespace,
            layoutWidth = layoutWidth,
            layoutModifiers = layoutModifiers,
        )
        // ForEach and fragment nodes write nothing into the namespace before their block runs,
        // unlike rectangle, styling and text nodes.
        return inContextWithNamespace(namespace, block)
    }

    private fun throwingFragmentItem(node: FragmentNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, columns: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        val block = node.fragmentItemBlock(
            calculator = this,
            info = info,
            availableHeight = availableHeight,
            columns = columns,
            namespace = namespace,
            layoutWidth = layoutWidth,
            layoutModifiers = layoutModifiers,
        )
        return inContextWithNamespace(namespace, block)
    }

    private fun throwingImageItem(node: ImageNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Image? {
        val block = node.imageItemBlock(
            calculator = this,
            availableHeight = availableHeight,
            info = info,
            layoutWidth = layoutWidth,
            layoutModifiers = layoutModifiers,
            namespace = namespace,
        )
        return inContextWithNamespace(namespace, block)
    }

    /**
     * The layout width is written into the shared namespace before the block is built, so the
     * rectangle's expressions can read it.
     */
    private fun throwingRectangleItem(node: RectangleNode, layoutWidth: Double, namespace: SplitNamespace): DisplayItem.Rectangle? {
        val modifier = rectangleItemModifier(
            layoutWidth = layoutWidth,
        )
        namespace.modifySelf(modifier)

        val block = node.rectangleItemBlock(
            calculator = this,
            layoutWidth = layoutWidth,
            namespace = namespace,
        )
        return inContextWithNamespace(namespace, block)
    }

    /**
     * The width and available height are written into the namespace first so the node's expressions see
     * this node's values. The writes modify the shared namespace and persist for later siblings.
     */
    private fun throwingStylingItem(node: StylingContentNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, forcedHeight: Double?, columns: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        val modifier = stylingItemModifier(
            layoutWidth = layoutWidth,
            availableHeight = availableHeight,
        )
        namespace.modifySelf(modifier)

        val block = node.stylingItemBlock(
            calculator = this,
            forcedHeight = forcedHeight,
            layoutWidth = layoutWidth,
            columns = columns,
            info = info,
            availableHeight = availableHeight,
            namespace = namespace,
            layoutModifiers = layoutModifiers,
        )
        return inContextWithNamespace(namespace, block)
    }

    /**
     * Writes the width and available height into the shared namespace before the node's block is
     * built and run in a pooled context, the same order as throwingStylingItem.
     */
    @SuppressLint("WrongConstant")
    private fun throwingTextItem(node: TextNode, info: ItemInfo, availableHeight: Double?, layoutWidth: Double, namespace: SplitNamespace): DisplayItem.Text? {
        val modifier = textItemModifier(
            layoutWidth = layoutWidth,
            availableHeight = availableHeight,
        )
        namespace.modifySelf(modifier)

        val block = node.textItemBlock(
            calculator = this,
            namespace = namespace,
            info = info,
            layoutWidth = layoutWidth,
            availableHeight = availableHeight,
        )
        return inContextWithNamespace(namespace, block)
    }

    /**
     * make derives the calculator's internal collaborators from the shared inputs, so callers do
     * not assemble fonts, the layout selector or the constant names themselves.
     */
    companion object {
        fun make(
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            dateFormatters: DateFormatters,
            functionEnvironment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
            savedArticles: SavedArticles,
        ): SizeCalculator {
            // The same Fonts instance is shared by the selector context, the standard names and
            // the calculator, so all of them resolve fonts from one place.
            val fonts = Fonts(layoutSpec.fonts)

            // Layout selection is evaluated with an empty namespace, so selection conditions
            // cannot see item-specific values.
            val layoutSelectorContext = DefaultContext(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                scaler = scaler,
                namespace = EmptyNamespace,
                typefaceMetrics = typefaceMetrics,
            )

            val layoutSelector = LayoutSelector(
                layoutSpec = layoutSpec,
                log = log,
                makeContext = layoutSelectorBlock(layoutSelectorContext),
                screenLayouter = screenLayouter,
            )

            // The standard names become the constant namespace under every item's "self" layer, so
            // they are visible to every item.
            val standardNames = makeStandardNames(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                functionEnvironment = functionEnvironment,
                log = log,
                layoutSpec = layoutSpec,
                scaler = scaler,
                screenLayouter = screenLayouter,
                typefaceMetrics = typefaceMetrics,
                backgroundColor = screenLayouter.backgroundColor,
            )

            // The rounder comes from the screen layouter, so rounding follows that layouter.
            return SizeCalculator(
                articleDateFormatter = articleDateFormatter,
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                layoutSelector = layoutSelector,
                layoutSpec = layoutSpec,
                log = log,
                rounder = screenLayouter.makeRounder(),
                savedArticles = savedArticles,
                scaler = scaler,
                screenLayouter = screenLayouter,
                typefaceMetrics = typefaceMetrics,
                viewInfo = viewInfo,
                constantNamespace = MapNamespace(standardNames),
            )
        }
    }
}
