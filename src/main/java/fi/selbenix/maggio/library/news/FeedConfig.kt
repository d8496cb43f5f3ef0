/*
 * Groups one feed's analytics data, display color configuration and an optional merge
 * configuration into a single immutable value.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

public data class FeedConfig(
    public val analyticsData: Map<String, Any>,
    public val colorsConfig: NewsArticlesDisplayConfiguration,
    public val mergeConfig: NewsFeedMergeConfiguration?
)
