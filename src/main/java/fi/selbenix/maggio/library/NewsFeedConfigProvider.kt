/*
 * Finds a tab's news feed configuration by an exact string match on its feed URL.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

internal class NewsFeedConfigProvider(private val tabConfigs: Array<TabConfiguration?>?) : (String) -> NewsFeedClientConfiguration? {

    override fun invoke(url: String): NewsFeedClientConfiguration? {
        // Null entries and tabs without a feed are skipped, and the first match wins; the result
        // is null when nothing matches or tabConfigs is null.
        return tabConfigs?.find { it?.newsFeedConfig?.url == url }?.newsFeedConfig
    }

}
