/*
 * An article item paired with its positioned item and whether it starts a new row.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedArticle(
    val articleItem: ArticleItem,
    val positionedItem: PositionedItem,
    val startsNewRow: Boolean,
) {
    val isInsideCarousel: Boolean
        get() = articleItem.articleInfo.isInsideCarousel
}
