/*
 * Fetches the article feed version of a news article through the provider's asynchronous news
 * networking.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import io.reactivex.Single

internal class PaywallArticle(
    private val provider: AsyncProvider,
) : (NewsArticle) -> Single<NewsArticleFeedArticle>{
    override fun invoke(article: NewsArticle): Single<NewsArticleFeedArticle> {
        // Waits for the networking Single, takes its first component, asks it for the feed
        // article, then unwraps that result's article field.
        return provider.newsNetworking.single
            .flatMap { (networking) -> networking?.articleFeedArticle(article) }
            .map { it.article }

    }
}
