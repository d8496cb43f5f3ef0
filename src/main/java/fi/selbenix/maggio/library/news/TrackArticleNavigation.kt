/*
 * Hands the article's analytics data to the fragment's previous analytics tracker, doing nothing
 * when no tracker is set.
 */
package fi.selbenix.maggio.library.news

class TrackArticleNavigation(
    private val fragment: NewsArticleFragment
) : (NewsArticleFeedArticle) -> Unit {
    override fun invoke(article: NewsArticleFeedArticle) {
        fragment.previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(article.analyticsData)
    }
}
