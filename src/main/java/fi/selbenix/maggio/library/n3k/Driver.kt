/*
 * Turns a list of news items into rows of positioned layout items. itemInfos prepares the input:
 * it drops top-level articles that also appear as children, groups consecutive items that share a
 * list group and collection, can reorder small groups to flow down two columns, numbers each
 * article and inserts title entries before groups. Driver.process then runs the size, column and
 * placement calculators in that order. It reruns the whole pass with more modifiers when rows need
 * placeholder images omitted or when carousels and configured layout styles need uniform heights.
 * Checks on the modifiers already applied guard each rerun.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.ceil

/**
 * The calculators are used in the order sizeCalculator, columnCalc, placementCalculator; each pass
 * depends on the previous pass's output.
 */
class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sizeCalculator: SizeCalculator,
) {
    fun process(
        items: List<NewsItem>,
        layoutSpec: LayoutSpecification,
    ): List<List<ListPositionedItem>> =
        process(items.itemInfos(screenLayouter), layoutSpec)

    /**
     * Every recursive pass starts again from the same itemInfos and recomputes sizes with the
     * accumulated modifiers, so modifiers must be enough on their own to reproduce earlier
     * decisions.
     */
    private fun process(
        itemInfos: List<ItemInfo>,
        layoutSpec: LayoutSpecification,
        modifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
    ): List<List<ListPositionedItem>> {
        val positionableItems = sizeCalculator.displayItems(itemInfos, modifiers)
        val columnPositioned = columnCalc.position(positionableItems)

        // Placeholder removal is checked before placement, and a rerun returns at once, so this
        // pass's placement is never computed.
        layoutSpec.layoutModifiers.let {
            it.removeAdjacentPlaceholderImages?.let {
                if (!modifiers.containsOmitPlaceholder) {
                    val omitModifiers = it.makeOmitAdjacentModifiers(columnPositioned)
                    if (omitModifiers.isNotEmpty()) {
                        return process(itemInfos, layoutSpec, modifiers.adding(omitModifiers))
                    }
                }
            }
        }

        val placed = placementCalculator.position(columnPositioned)

        // Once force-height modifiers are present the result is returned without looking for more,
        // which limits force-height reruns to one from this point.
        if (modifiers.containsForceHeight) {
            return placed
        } else {
            val layoutModifiers = mutableListOf<ForceHeightModifier>()

            // Every carousel row with at least two articles gets the height of its tallest
            // article.
            if (layoutSpec.layoutModifiers.forceUniformHeightInCarousel) {
                layoutModifiers.addAll(placed.findCarousels().makeForceHeightModifiers())
            }

            layoutModifiers.addAll(
                layoutSpec.layoutModifiers.forceUniformHeight.flatMap {
                    // For each configured uniform-height group, the articles of every qualifying
                    // row form one set whose heights are equalized.
                    placed.mapNotNull { row ->
                        // a row qualifies only when the article in its first column matches the group's rules
                        val articles = row.mapNotNull { it.article }
                        val article = articles.firstOrNull()?.articleItem?.articleInfo?.article

                        // With requireCollection set, only articles that have a collection title
                        // qualify; otherwise matching layout style is enough.
                        if (article != null && article.layoutStyle == it.listLayoutStyle &&
                            (!it.requireCollection || article.collectionTitle != null)
                        ) {
                            articles
                        } else {
                            null
                        }
                    }.makeForceHeightModifiers()
                }
            )

            // This rerun builds the modifiers directly from the old list plus the new ones, while
            // the placeholder rerun uses adding.
            return (
                if (layoutModifiers.isNotEmpty()) {
                    process(itemInfos, layoutSpec, StylingLayoutModifiers(modifiers.modifiers + layoutModifiers))
                } else {
                    placed
                }
                )
        }
    }
}

/**
 * Returns the matching image item, or null when none is found.
 */
private typealias FindImagePredicate = (DisplayItem) -> DisplayItem.Image?

private fun <T> anyPredicate(predicates: List<Function1<T, Boolean>>): Function1<T, Boolean> {
    return { element ->
        predicates.any { it.invoke(element) }
    }
}

/**
 * Ads never share a collection, and neither does anything that is not a NewsArticle; two articles
 * with null title, subtitle and icon compare equal, so uncollected articles count as one
 * collection.
 */
private fun areInSameCollection(lhs: NewsItem, rhs: NewsItem): Boolean {
    if (lhs.itemType == NewsItem.NewsItemType.AD || rhs.itemType == NewsItem.NewsItemType.AD) {
        return false
    }

    val article1 = lhs as? NewsArticle ?: return false
    val article2 = rhs as? NewsArticle ?: return false
    return article1.collectionTitle == article2.collectionTitle &&
        article1.collectionSubtitle == article2.collectionSubtitle &&
        article1.collectionIconAsset == article2.collectionIconAsset
}

/**
 * Only the left article's title is checked for emptiness: if it is null or empty, any right
 * article with the same layout style matches, whatever its own title.
 */
private fun areInSameListGroup(lhs: NewsItem, rhs: NewsItem): Boolean {
    if (lhs.itemType == NewsItem.NewsItemType.AD || rhs.itemType == NewsItem.NewsItemType.AD) {
        return false
    }

    val article1 = lhs as? NewsArticle ?: return false
    val article2 = rhs as? NewsArticle ?: return false
    if (article1.layoutStyle != article2.layoutStyle) { return false }
    return article1.listGroupTitle.isNullOrEmpty() ||
        article1.listGroupTitle == article2.listGroupTitle
}

/**
 * A row counts as a carousel when its first article is inside a carousel; rows with no articles
 * become empty lists and are dropped because firstOrNull is null.
 */
internal fun List<List<ListPositionedItem>>.findCarousels(): List<List<PositionedArticle>> {
    return this
        .mapNotNull { it.mapNotNull { it.article } }
        .mapNotNull {
            val firstArticle = it.firstOrNull() ?: return@mapNotNull null
            if (firstArticle.isInsideCarousel) {
                it
            } else {
                null
            }
        }
}

private fun image(id: String): FindImagePredicate {
    return { displayItem -> displayItem.findImage(id) }
}

/**
 * Depth-first search through Styling children that returns the first match in child order.
 */
private fun DisplayItem.findImage(id: String): DisplayItem.Image? {
    return when (this) {
        is DisplayItem.Image -> if (this.id == id) this else null
        is DisplayItem.Spacer,
        is DisplayItem.Rectangle,
        is DisplayItem.Text,
        -> null
        is DisplayItem.Styling -> children.mapNotNull { it.findImage(id) }.firstOrNull()
    }
}

/**
 * Each title is added as its own single-item group just before the group it heads; carousel beats
 * collection, which beats small group, and at most one title is added per group.
 */
private fun insertTitles(groups: List<List<ItemInfo>>): List<List<ItemInfo>> {
    val newGroups = mutableListOf<List<ItemInfo>>()
    var previousArticle: NewsArticle? = null

    for (items in groups) {
        val firstItem = items.firstOrNull()
        if (firstItem is ItemInfo.Article) {
            val first = firstItem.info
            val collectionTitle = first.article.collectionTitle
            val groupTitle = first.article.listGroupTitle
            // The first article-led group always counts as a new collection.
            val newCollection =
                if (previousArticle != null) {
                    !areInSameCollection(previousArticle, first.article)
                } else {
                    true
                }

            if (first.isInsideCarousel && collectionTitle != null) {
                val title = TitleInfo(
                    title = collectionTitle,
                    subtitle = null,
                    brandImage = null,
                    type = TitleType.CAROUSEL,
                    articleInfo = first,
                )
                newGroups.add(listOf(ItemInfo.Title(title)))
            } else if (first.isInsideCollection && newCollection && collectionTitle != null) {
                val title = TitleInfo(
                    title = collectionTitle,
                    subtitle = first.article.collectionSubtitle,
                    brandImage = first.article.collectionIconAsset,
                    type = TitleType.COLLECTION,
                    articleInfo = first,
                )
                newGroups.add(listOf(ItemInfo.Title(title)))
            } else if (first.isInsideSmallGroup && groupTitle != null) {
                val title = TitleInfo(
                    title = groupTitle,
                    subtitle = null,
                    brandImage = null,
                    type = TitleType.SMALL_LIST_GROUP,
                    articleInfo = first,
                )
                newGroups.add(listOf(ItemInfo.Title(title)))
            }

            // Only article-led groups update this, so an ad group between two groups of the same
            // collection does not trigger a second collection title.
            previousArticle = first.article
        }

        newGroups.add(items)
    }

    return newGroups
}

/**
 * Steps run in a fixed order: child collection, duplicate removal, grouping, optional reordering,
 * numbering, then title insertion and flattening.
 */
internal fun List<NewsItem>.itemInfos(layouter: ScreenLayouter): List<ItemInfo> {
    val collectedItems = collectChildren(toList())
    val noDuplicates = removeTopLevelDuplicatesOfChildItems(collectedItems)
    val groups = splitGroups(noDuplicates.toTypedArray())
    val modifiedGroups = modifiedItemGroups(groups, layouter)
    val itemGroups = mutableListOf<List<ItemInfo>>()
    // Counts articles across the whole feed; ads and titles do not advance it.
    var index = 0

    for ((groupIndex, group) in modifiedGroups.withIndex()) {
        val items = when (group.firstOrNull()?.itemType) {
            null -> emptyList()
            // splitGroups never extends a group across an ad, so each ad group holds exactly one
            // ad.
            NewsItem.NewsItemType.AD -> {
                group.map {
                    val item = it as NewsBannerAd
                    val info = BannerAdInfo(item)
                    ItemInfo.BannerAd(info)
                }
            }
            NewsItem.NewsItemType.ARTICLE -> {
                val firstArticle = group.first() as NewsArticle
                val groupCount = group.size
                group.mapIndexed { articleGroupIndex, item ->
                    val article = item as NewsArticle
                    // The carousel test uses each article's own style but the first article's
                    // collection title, while the collection test uses the article's own title.
                    val articleGrouping = if (
                        article.listLayoutStyleType == NewsListCellLayoutStyle.CAROUSEL_CARD &&
                        firstArticle.collectionTitle != null
                    ) {
                        ArticleGrouping.INSIDE_CAROUSEL
                    } else if (item.collectionTitle != null) {
                        ArticleGrouping.INSIDE_COLLECTION
                    } else if (
                        article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM &&
                        firstArticle.listGroupTitle != null
                    ) {
                        ArticleGrouping.INSIDE_SMALL_GROUP
                    } else {
                        ArticleGrouping.UNGROUPED
                    }

                    val info = ArticleInfo(
                        article = item,
                        groupIndex = groupIndex,
                        groupSize = groupCount,
                        indexInFeed = index++,
                        indexInGroup = articleGroupIndex,
                        isFirstInGroup = articleGroupIndex == 0,
                        isLastInGroup = articleGroupIndex == groupCount - 1,
                        grouping = articleGrouping,
                        columnIndex = articleGroupIndex % layouter.getNumberOfColumns(),
                    )

                    ItemInfo.Article(info)
                }
            }
        }

        itemGroups.add(items)
    }

    return insertTitles(itemGroups).flatMap { it }
}

/**
 * Sets with fewer than two items get no modifiers; otherwise every article is forced to the
 * maximum, keyed by its original index, e.g. heights 120, 150 and 130 all become 150.
 */
internal fun List<List<PositionedArticle>>.makeForceHeightModifiers(): List<StylingLayoutModifier> {
    val modifiers = mutableListOf<StylingLayoutModifier>()
    for (carousel in this) {
        val heights = carousel.map { it.positionedItem.frame.height }
        val minMax = if (heights.size < 2) { null } else { heights.minMax() }

        val carouselModifiers = if (minMax == null) {
            emptyList()
        } else {
            carousel.map {
                StylingLayoutModifier.ForceHeight(
                    articleIndex = it.articleItem.articleInfo.article.originalIndex,
                    height = minMax.max,
                )
            }
        }

        modifiers.addAll(carouselModifiers)
    }

    return modifiers
}

/**
 * A row qualifies when, for at least one configured id, every item in it contains an Image with
 * that id whose image is non-null; every article in such rows gets an OmitPlaceholder modifier,
 * and items without an article are skipped.
 */
internal fun LayoutModifiers.AdjacentPlaceholderImageRemoval.makeOmitAdjacentModifiers(
    items: List<ColumnPositionedItem>,
): List<StylingLayoutModifier> {
    val ids = id
    val containsImageInRowPredicates = ids.map { rowHasOnlyPlaceholders(it) }
    val containsImageInRowPredicate = anyPredicate(containsImageInRowPredicates)

    val rows = items
        .groupBy { it.row }
        .filter(containsImageInRowPredicate)

    if (rows.isEmpty()) { return emptyList() }

    return rows
        .values
        .map { it.map { it.item.article?.articleInfo?.article?.originalIndex } }
        .flatMap { it }
        .filterNotNull()
        .map { StylingLayoutModifier.OmitPlaceholder(articleIndex = it) }
}

/**
 * Returns null for an empty list; a single element gives min equal to max.
 */
private fun List<Double>.minMax(): MinMax? {
    val first = firstOrNull() ?: return null
    return drop(1).fold(MinMax(min = first, max = first)) { minMax, item ->
        MinMax(
            min = kotlin.math.min(minMax.min, item),
            max = kotlin.math.max(minMax.max, item),
        )
    }
}

/**
 * Without a rule, including when reading it throws, the groups are returned unchanged.
 */
private fun modifiedItemGroups(groups: List<List<NewsItem>>, layouter: ScreenLayouter): List<List<NewsItem>> {
    val reorderingRule =
        safeSmallGroupItemReordering(layouter) ?: return groups

    return when (reorderingRule) {
        LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS -> {
            reorderArticlesIntoTwoColumns(groups)
        }
    }
}

/**
 * Only small-group article groups with four or more items are reordered; example with five
 * articles a to e: left is a, b, c (ceil of 2.5), right is d, e, and the result is a, d, b, e, c.
 */
private fun reorderArticlesIntoTwoColumns(groups: List<List<NewsItem>>): List<List<NewsItem>> {
    return groups.map { group ->
        val first = group.firstOrNull() ?: return@map group
        if (first is NewsBannerAd) { return@map group }
        val firstAsArticle = first as? NewsArticle ?: return@map group
        // The cast relies on article groups holding only articles, which splitGroups ensures
        // because only two NewsArticles extend a group.
        val articles = group.map { it as NewsArticle }
        val articleCount = articles.size
        val reorderedGroup = if (
            firstAsArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM &&
            articleCount >= 4
        ) {
            // Interleave the left and right halves so that the items flow down two columns.
            val leftColumnElementCount = ceil(articleCount / 2.0).toInt()
            val left = articles.take(leftColumnElementCount)
            val right = articles.drop(leftColumnElementCount).toMutableList<NewsArticle?>()
            // For an odd count the right half is one short, so a null pads it to keep the last
            // left article in the zip.
            if (right.size < left.size) {
                right.add(null)
            }
            require(left.size == right.size)
            left.zip(right).flatMap { (leftArticle, rightArticle) ->
                if (rightArticle == null) listOf(leftArticle) else listOf(leftArticle, rightArticle)
            }
        } else {
            group
        }

        reorderedGroup
    }
}


private fun rowHasOnlyPlaceholders(id: String): Function1<Map.Entry<Int?, List<ColumnPositionedItem>>, Boolean> {
    val idMatches: FindImagePredicate = image(id)
    return { entry ->
        entry.value.all { idMatches(it.displayItem)?.image != null }
    }
}

/**
 * Reading this property may throw; the error is logged and treated as no reordering.
 */
private fun safeSmallGroupItemReordering(layouter: ScreenLayouter): LayoutModifiers.SmallGroupItemReordering.Rule? {
    return try {
        layouter.smallGroupItemReordering
    } catch (tr: Exception) {
        Log.warn("Error in small group item reordering", tr)
        null
    }
}

private fun shouldExtendGroup(lhs: NewsItem, rhs: NewsItem): Boolean {
    return areInSameListGroup(lhs, rhs) && areInSameCollection(lhs, rhs)
}

/**
 * Each item is compared with the previous item, not the group's first, and the group list is added
 * to the result when created and then filled in place.
 */
private fun splitGroups(items: Array<NewsItem>): ArrayList<List<NewsItem>> {
    val groups = ArrayList<List<NewsItem>>()

    var currentItem: NewsItem? = null
    var currentGroup: MutableList<NewsItem> = mutableListOf()

    for (item in items) {
        if (currentItem != null && shouldExtendGroup(currentItem, item)) {
            currentGroup.add(item)
        } else {
            currentGroup = mutableListOf(item)
            groups.add(currentGroup)
        }

        currentItem = item
    }

    return groups
}

/**
 * Pairs the items with the publisher ids of every article that is a child of another; the children
 * are laid out inside their parent.
 */
private fun collectChildren(items: List<NewsItem>): Pair<List<NewsItem>, Set<String>> {
    // Recurses through nested children, so grandchildren's ids are included too.
    fun childIds(article: NewsArticle): List<String> =
        article.children.orEmpty().flatMap { listOf(it.publisherId) + childIds(it) }

    return Pair(items, items.filterIsInstance<NewsArticle>().flatMap { childIds(it) }.toSet())
}

/**
 * Drops the top-level articles that are already shown as a child of another article.
 */
private fun removeTopLevelDuplicatesOfChildItems(collected: Pair<List<NewsItem>, Set<String>>): List<NewsItem> {
    val (items, childIds) = collected
    // Items that are not articles are always kept; an article is removed whenever its publisher id
    // appears anywhere as a child.
    return items.filter { it !is NewsArticle || it.publisherId !in childIds }
}
