/*
 * Holds the news settings. newsFeedClientConfiguration builds the client configuration for one
 * feed URL, giving every URL the same merge and colors settings from feedConfig.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

data class NewsConfig(
    val articleViewTopBarScrollBehavior: ArticleViewTopBarScrollBehavior,
    val asjs: String?,
    val remoteArticlesConfig: RemoteArticlesConfig?,
    val universalLinkParserJs: String?,
    val feedFilterFunctionJs: String?,
    val feedConfig: FeedConfig,
    val sectionBaseUrl: String?,
) {
    fun newsFeedClientConfiguration(url: String) =
        NewsFeedClientConfiguration(url, mergeConfig = feedConfig.mergeConfig, articlesDisplayConfiguration = feedConfig.colorsConfig)
}
