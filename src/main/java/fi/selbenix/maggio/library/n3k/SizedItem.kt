package fi.selbenix.maggio.library.n3k

/**
 * An item sized for its columns, before it is positioned.
 */
sealed class SizedItem {
    data class Article(val item: ArticleItem) : SizedItem()
    data class Title(val item: TitleItem) : SizedItem()
    data class BannerAd(val item: BannerAdItem) : SizedItem()

    val displayItem: DisplayItem
        get() = when (this) {
            is Article -> item.displayItem
            is Title -> item.displayItem
            is BannerAd -> item.displayItem
        }

    /**
     * Null for titles and banner ads.
     */
    val article: ArticleItem?
        get() = (this as? Article)?.item

    /**
     * Titles and banner ads are groups of their own.
     */
    val isFirstInGroup: Boolean
        get() = (this as? Article)?.item?.articleInfo?.isFirstInGroup ?: true

    /**
     * Only articles can be inside a carousel; titles and banner ads give false.
     */
    val isInsideCarousel: Boolean
        get() = (this as? Article)?.item?.articleInfo?.isInsideCarousel ?: false
}
