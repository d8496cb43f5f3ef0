/*
 * Pairs a section's title item with the positioned item laid out for it.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedSectionTitle(
    val title: TitleItem,
    val positionedItem: PositionedItem
)
