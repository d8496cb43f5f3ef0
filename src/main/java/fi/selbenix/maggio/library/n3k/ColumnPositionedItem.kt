/*
 * Wraps a sized item with its computed grid row and column placement, and forwards the item's
 * group, carousel and display fields.
 */
package fi.selbenix.maggio.library.n3k

data class ColumnPositionedItem(
    val item: SizedItem,
    val startsNewRow: Boolean,
    val column: Int,
    val columnSpan: Int,
    val row: Int,
) {

    val isFirstInGroup: Boolean
        get() = item.isFirstInGroup

    val isInsideCarousel: Boolean
        get() = item.isInsideCarousel

    val displayItem: DisplayItem
        get() = item.displayItem

}
