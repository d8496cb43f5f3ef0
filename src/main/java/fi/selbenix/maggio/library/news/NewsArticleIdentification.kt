/*
 * Identifies a news article by publisher id and optional content hash, copyable from an article.
 */
package fi.selbenix.maggio.library.news

data class NewsArticleIdentification(
    val publisherId: String,
    val contentHash: String? = null
) {
    constructor(newsArticle: NewsArticle) : this(
        newsArticle.publisherId,
        newsArticle.contentHash
    )
}
