/*
 * Wraps the three kinds of positioned list entries in one sealed type. Callers can then reach the
 * shared PositionedItem of any entry, or the article when the entry is one.
 */
package fi.selbenix.maggio.library.n3k

sealed class ListPositionedItem {
    data class Article(
        val positionedArticle: PositionedArticle,
    ) : ListPositionedItem()

    data class SectionTitle(val title: PositionedSectionTitle) : ListPositionedItem()

    data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem()

    /**
     * Null for section titles and banner ads.
     */
    val article: PositionedArticle? get() {
        return (this as? Article)?.positionedArticle
    }

    val positionedItem: PositionedItem get() {
        return when (this) {
            is Article -> this.positionedArticle.positionedItem
            is SectionTitle -> this.title.positionedItem
            is BannerAd -> this.bannerAd.positionedItem
        }
    }
}
