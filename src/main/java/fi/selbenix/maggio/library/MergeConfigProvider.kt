/*
 * Looks up a tab's news feed merge configuration by the tab's identifier.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

internal class MergeConfigProvider(private val tabConfigs: Array<TabConfiguration>?) : (String) -> NewsFeedMergeConfiguration? {

    override fun invoke(id: String): NewsFeedMergeConfiguration? {
        // The first tab whose identifier equals id wins; the result is null if tabConfigs is null,
        // no tab matches, or that tab has no feed or merge config.
        return tabConfigs?.find { it.identifier == id }?.newsFeedConfig?.mergeConfig
    }

}
