/*
 * Exposes a banner ad's id, as a string, and its ad provider to expressions; other names resolve
 * to null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.banner.NewsBannerAd

data class BannerAdInfo(
    val bannerAd: NewsBannerAd,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "id" -> bannerAd.id.toString()
        "adProvider" -> bannerAd.adProvider
        else -> null
    }
}
