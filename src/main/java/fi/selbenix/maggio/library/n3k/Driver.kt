package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem

internal class Driver(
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
     * Builds the layout and, when it calls for modifiers, starts again from the original items
     * with those modifiers added.
     */
    private fun process(
        placedItems: List<ItemInfo>,
        layoutSpec: LayoutSpecification,
        modifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
    ): List<List<ListPositionedItem>> {
        val positionableItems = sizeCalculator.displayItems(placedItems, modifiers)
        val columnPositioned = columnCalc.position(positionableItems)

        layoutSpec.layoutModifiers.let {
            it.removeAdjacentPlaceholderImages?.let {
                // Omit modifiers are added only once; without this check every pass could add more
                // and recurse again.
                if (!modifiers.containsOmitPlaceholder) {
                    val omitModifiers = it.makeOmitAdjacentModifiers(columnPositioned)
                    if (omitModifiers.isNotEmpty()) {
                        // Restarting from the start lets sizing and column positions take the
                        // removed placeholders into account.
                        return process(placedItems, layoutSpec, modifiers.adding(omitModifiers))
                    }
                }
            }
        }

        val placed = placementCalculator.position(columnPositioned)

        // Force-height modifiers were already applied in an earlier pass, so the result is final
        // and no further recursion happens.
        if (modifiers.containsForceHeight) {
            return placed
        } else {
            val layoutModifiers = mutableListOf<ForceHeightModifier>()

            // Carousels get uniform height only when the spec turns it on.
            if (layoutSpec.layoutModifiers.forceUniformHeightInCarousel) {
                layoutModifiers.addAll(placed.findCarousels().makeForceHeightModifiers())
            }

            layoutModifiers.addAll(
                layoutSpec.layoutModifiers.forceUniformHeight.flatMap {
                    placed.mapNotNull { row ->
                        // a row qualifies only when the article in its first column matches the group's rules
                        val articles = row.mapNotNull { it.article }
                        val article = articles.firstOrNull()?.articleItem?.articleInfo?.article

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

            return (
                if (layoutModifiers.isNotEmpty()) {
                    // Adds the force-height modifiers; the next pass returns at the
                    // containsForceHeight check, so there are at most two force-height passes.
                    process(placedItems, layoutSpec, StylingLayoutModifiers(modifiers.modifiers + layoutModifiers))
                } else {
                    placed
                }
                )
        }
    }
}
