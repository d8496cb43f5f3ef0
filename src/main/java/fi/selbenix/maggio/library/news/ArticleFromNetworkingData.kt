/*
 * Unwraps networking article data into the feed article it carries.
 */
package fi.selbenix.maggio.library.news

object ArticleFromNetworkingData : Function1<NewsNetworkingArticleData, NewsArticleFeedArticle> {
    override fun invoke(data: NewsNetworkingArticleData): NewsArticleFeedArticle = data.article
}
