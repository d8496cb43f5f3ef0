/*
 * Exposes an article's position in a feed (group, index, column) and its grouping kind, and
 * answers name lookups as an EvaluationNamespace.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

data class ArticleInfo(
    val article: NewsArticle,
    val groupIndex: Int,
    val groupSize: Int,
    val indexInFeed: Int,
    val indexInGroup: Int,
    val isFirstInGroup: Boolean,
    val isLastInGroup: Boolean,
    val grouping: ArticleGrouping,
    val columnIndex: Int
) : EvaluationNamespace {

    /**
     * Unknown names give null, grouping is not reachable by name, and the article comes back
     * wrapped in EvaluationNamespaceArticleWrapper rather than as is.
     */
    override fun get(name: String) : Any? {
        return when(name) {
            "article" -> EvaluationNamespaceArticleWrapper(article)
            "groupIndex" -> groupIndex
            "groupSize" -> groupSize
            "indexInFeed" -> indexInFeed
            "indexInGroup" -> indexInGroup
            "isFirstInGroup" -> isFirstInGroup
            "isLastInGroup" -> isLastInGroup
            "columnIndex" -> columnIndex
            else -> null
        }
    }

    /**
     * Each flag matches one distinct grouping value, so at most one of the three is true.
     */
    val isInsideCarousel: Boolean
        get() = grouping == ArticleGrouping.INSIDE_CAROUSEL
    val isInsideSmallGroup: Boolean
        get() = grouping == ArticleGrouping.INSIDE_SMALL_GROUP
    val isInsideCollection: Boolean
        get() = grouping == ArticleGrouping.INSIDE_COLLECTION

}
