/*
 * Sealed wrapper marking an item as an article, a banner ad or a title, each carrying its info.
 */
package fi.selbenix.maggio.library.n3k

sealed class ItemInfo {
    data class Article(val info: ArticleInfo) : ItemInfo()
    data class BannerAd(val info: BannerAdInfo) : ItemInfo()
    data class Title(val info: TitleInfo) : ItemInfo()
}
