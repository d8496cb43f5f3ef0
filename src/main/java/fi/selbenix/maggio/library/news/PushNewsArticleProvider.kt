/*
 * Finds a news article by publisher item id across the news feeds of the tab configurations,
 * together with the feed configuration it belongs to. articleForPublisherItemId scans only the
 * feeds the providers already hold. updateFeeds asks every provider to refresh and rechecks all
 * feeds on each report. findArticleForPublisherItemId tries the loaded feeds first and refreshes
 * only on a miss.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {

    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder

    /**
     * Tabs with no feed config, no factory or no provider are skipped. The first match in tab
     * order wins.
     */
    internal fun articleForPublisherItemId(publisherItemId: String): Pair<NewsArticle, NewsFeedClientConfiguration>? {
        for (tab in tabConfigurations) {
            val newsFeedConfig = tab.newsFeedConfig ?: continue
            val newsFeedProviderFactory = newsFeedProviderFactoryHolder.factory ?: continue
            val newsFeedProvider = newsFeedProviderFactory.getNewsFeedProvider(newsFeedConfig) ?: continue

            newsFeedProvider.feed?.articles?.find { it.publisherId == publisherItemId }?.let {
                return Pair(it, newsFeedConfig)
            }
        }
        return null
    }

    private fun updateFeeds(publisherItemId: String, callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit) {
        // Ensures the callback runs at most once; later reports do nothing.
        var callbackCalled = false
        val feedConfigs = tabConfigurations.mapNotNull { tab -> tab.newsFeedConfig }
        val providers = feedConfigs.mapNotNull {
            newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it)
        }

        // Records which providers have reported an update.
        val providerReported = providers.map { it to false }.toMap().toMutableMap()
        // With no providers the callback gets nulls at once, and the loop below does nothing.
        if (providers.isEmpty()) {
            callback(null, null)
        }

        providers.forEach { provider ->
            // Report the article once, as soon as any refreshed feed contains it, or nulls once
            // every feed has reported without it
            provider.addListener { _, _ ->
                providerReported[provider] = true
                if (!callbackCalled) {
                    val found = articleForPublisherItemId(publisherItemId)
                    // For example, with three providers: if the second report already finds the
                    // article, the callback gets it. If no feed ever contains it, nulls are
                    // delivered after the third report.
                    if (found != null || providerReported.values.all { it }) {
                        callbackCalled = true
                        callback(found?.first, found?.second)
                    }
                }
            }
            // The listener is attached before update, so even an immediate report reaches it.
            provider.update()
        }
    }

    /**
     * Uses already loaded feeds first; otherwise refreshes all feeds, and the callback gets nulls
     * if no feed contains the id.
     */
    fun findArticleForPublisherItemId(id: String, callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit) {
        val existingArticle = articleForPublisherItemId(id)
        if (existingArticle != null) {
            callback(existingArticle.first, existingArticle.second)
        } else {
            updateFeeds(id, callback)
        }
    }
}
