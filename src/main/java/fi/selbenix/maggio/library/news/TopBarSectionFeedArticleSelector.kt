/*
 * Mapping callback that picks the feed article out of the networking article data.
 */
package fi.selbenix.maggio.library.news

class TopBarSectionFeedArticleSelector : (NewsNetworkingArticleData) -> NewsArticleFeedArticle {
    override fun invoke(data: NewsNetworkingArticleData): NewsArticleFeedArticle {
        return data.article
    }
}
