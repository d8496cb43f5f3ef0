/*
 * Unwraps networking article data into its feed article, the same mapping as
 * ArticleFromNetworkingData.
 */
package fi.selbenix.maggio.library.news

object ShareArticleFromNetworkingData : Function1<NewsNetworkingArticleData, NewsArticleFeedArticle> {
    override fun invoke(data: NewsNetworkingArticleData): NewsArticleFeedArticle = data.article
}
