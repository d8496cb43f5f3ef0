/*
 * Pairs a parsed feed article with the raw bytes it came from.
 */
package fi.selbenix.maggio.library.news

class NewsNetworkingArticleData(
    val article: NewsArticleFeedArticle,
    val data: ByteArray,
)
