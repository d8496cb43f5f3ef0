/*
 * Builds the styling for one element of a foreach: each layout node in the foreach content is
 * turned into display items by the calculator under the namespace passed to invoke, and all of
 * them are stacked in one vertical styling item.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

internal class ForEachElementStylingLambda(
    private val node: ForEachNode,
    private val columnSpan: Int,
    private val itemListLayoutStyle: NewsListCellLayoutStyle?,
    private val calculator: SizeCalculator,
    private val itemInfo: ItemInfo,
    private val availableWidth: Double,
    private val layoutModifiers: StylingLayoutModifiers
) : (SplitNamespace) -> DisplayItem.Styling {
    override fun invoke(ns: SplitNamespace): DisplayItem.Styling {
        var children = emptyList<DisplayItem>()
        for (layoutNode in node.content.content) {
            // availableHeight is null, so each content node is sized with no height limit; its
            // items are appended after earlier nodes' items, keeping content order.
            val items = calculator.displayItem(
                node = layoutNode,
                info = itemInfo,
                availableHeight = null,
                layoutWidth = availableWidth,
                columns = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = ns
            )
            children = children + items
        }

        return DisplayItem.Styling.makeWithDefaults(
            children = children,
            childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
            columnSpan = columnSpan,
            itemListLayoutStyle = itemListLayoutStyle
        )
    }
}
