/*
 * Exposes a news article to expression evaluation under fixed names, and wraps nested data so that
 * paths keep resolving through namespaces. Each child becomes a wrapper of its own. Raw values
 * become a map namespace that is built lazily. Paywall access becomes a wrapper with boolean
 * names. Any name not listed falls through to the article's raw values.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsImageCrop

class EvaluationNamespaceArticleWrapper(
    val article: NewsArticle,
) : EvaluationNamespace {
    /**
     * This only logs a warning and construction goes on; after it, "raw" and any unlisted name
     * resolve to null.
     */
    init {
        if (article.rawValues == null) {
            Log.warn("Article `rawValues` is null")
        }
    }

    /**
     * This is built on the first "raw" lookup and then reused; it stays null when the article has
     * no raw values.
     */
    private val rawValuesNamespace by lazy {
        article.rawValues?.let { MapNamespace(it) }
    }

    override fun get(name: String): Any? {
        // "summary" and "lead" both return headlineSummary, and a missing children list gives an
        // empty list rather than null.
        return when (name) {
            "children" -> article.children?.map { EvaluationNamespaceArticleWrapper(it) } ?: emptyList<EvaluationNamespaceArticleWrapper>()
            "date" -> article.date
            "title" -> article.title
            "summary" -> article.headlineSummary
            "status_label" -> article.statusLabel
            "status_label_color" -> article.statusLabelColor()
            "list_layout_style" -> article.layoutStyle
            "kicker" -> article.kicker
            "byline" -> article.byline
            "lead" -> article.headlineSummary
            "publisherID" -> article.publisherId
            "list_group_title" -> article.listGroupTitle
            "image_url" -> {
                val listImageUrl = article.listImageUrl
                val thumbnailCrop = article.thumbnailCrop
                // Only a URL that has a crop is centered, on the crop's centerX and centerY;
                // without a crop the URL comes back as it is, and null stays null.
                if (thumbnailCrop != null && listImageUrl != null) {
                    // useRawListImageUrl is a nullable Boolean, so only true skips centering,
                    // while null counts as false.
                    if (article.useRawListImageUrl == true) {
                        listImageUrl
                    } else {
                        ScaledImageUrlProvider.centeredImageUrl(
                            listImageUrl,
                            thumbnailCrop.centerX,
                            thumbnailCrop.centerY,
                        )
                    }
                } else listImageUrl
            }
            "collection_header_title" -> article.collectionTitle
            "collection_header_subtitle" -> article.collectionSubtitle
            "collection_header_icon_asset" -> article.collectionIconAsset
            "raw" -> rawValuesNamespace
            "image_height" -> article.imageHeight
            "image_width" -> article.imageWidth
            "image_crop" -> article.imageCrop?.let {
                // With no crop the result is "none", and CIRCLE gives "circle"; since this when
                // covers the enum, a new NewsImageCrop constant needs its own branch here.
                when (it) {
                    NewsImageCrop.CIRCLE -> "circle"
                }
            } ?: "none"
            "metered_paywall" -> EvaluationNamespaceMeteredPaywallAccessWrapper(
                article.getMeteredPaywallAccess(),
            )
            else -> article.rawValues?.get(name)
        }
    }
}
