package fi.selbenix.maggio.library.news

/**
 * Gives the full article that the local article HTTP server serves for a publisher id.
 */
interface NewsArticleHttpServerFullArticleProvider {
    /**
     * A null result means there is no full article to serve for that publisher id.
     */
    fun getFullArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle?
}
