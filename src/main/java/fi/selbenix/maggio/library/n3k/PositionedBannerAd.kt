/*
 * A banner ad item paired with the item that positions it.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedBannerAd(
    val bannerAdItem: BannerAdItem,
    val positionedItem: PositionedItem,
)
