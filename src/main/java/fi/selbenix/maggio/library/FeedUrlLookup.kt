/*
 * Returns the news feed URL of the first tab whose identifier matches. A null array, no match or a
 * missing feed config yields null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration

internal class FeedUrlLookup(private val tabConfigs: Array<TabConfiguration>?) :
    (String) -> String? {
    override fun invoke(id: String): String? {
        return tabConfigs?.firstOrNull { it.identifier == id }?.newsFeedConfig?.url
    }
}
