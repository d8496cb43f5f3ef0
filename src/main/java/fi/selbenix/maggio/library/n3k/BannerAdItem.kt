/*
 * Pairs a banner ad's expression namespace with the item that displays it.
 */
package fi.selbenix.maggio.library.n3k

data class BannerAdItem(
    val bannerAdInfo: BannerAdInfo,
    val displayItem: DisplayItem,
)
