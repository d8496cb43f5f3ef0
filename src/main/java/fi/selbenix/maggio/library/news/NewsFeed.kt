/*
 * Holds one deserialized news feed and derives filtered views of its mixed list of articles and
 * banner ads. Reading articles or visibleItems for the first time tags each article, and each of
 * its child articles, with the feed URL.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

data class NewsFeed(
    val url: String? = null,
    val contentHash: String? = null,
    @SerializedName("articles")
    val items: List<NewsItem>? = null,
    @SerializedName("section")
    val section: NewsFeedSection? = null,
    val contentFilePath: String? = null,
    @SerializedName("asset")
    val asset: String? = null,
) {
    // Articles (not ads), with the feed URL injected into them and their children
    val articles: List<NewsArticle>? by lazy {
        // Computed once, on first read. onEach changes the article objects inside items in place,
        // so those same objects also carry the URL when reached through items or visibleItems.
        items
            ?.filterIsInstance<NewsArticle>()
            ?.onEach {
                injectUrlInArticle(it, url)
            }
    }

    // Banner ads (not articles)
    val bannerAds: List<NewsBannerAd>? by lazy {
        items
            ?.filterIsInstance<NewsBannerAd>()
    }

    // Banner ads and articles that have a list layout style
    val visibleItems: List<NewsItem>? by lazy {
        items
            ?.filter {
                (it is NewsBannerAd) ||
                        (it is NewsArticle && it.listLayoutStyleType != NewsListCellLayoutStyle.NONE)
            }
            ?.onEach { newsItem ->
                if (newsItem is NewsArticle) {
                    // Ads pass through unchanged; only articles get the URL, as in articles.
                    injectUrlInArticle(newsItem, url)
                }
            }
    }

    /**
     * Recurses depth-first, and a null children list ends a branch. For example, article A with
     * child B, which has child C, gets the URL set on A, B and C.
     */
    private fun injectUrlInArticle(article: NewsArticle, sourceFeedUrl: String?) {
        article.sourceFeedUrl = sourceFeedUrl
        article.children?.forEach { articleChild ->
            injectUrlInArticle(articleChild, sourceFeedUrl)
        }
    }
}
