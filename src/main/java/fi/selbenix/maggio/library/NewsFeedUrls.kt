/*
 * Collects the news feed URLs of all configured tabs as URL objects, sorted by their string form.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import java.net.URL

internal class NewsFeedUrls(private val appConfig: AppConfig) : () -> List<URL> {
    override fun invoke(): List<URL> {
        // Tabs without a feed config are dropped, and a missing tab list gives an empty list; the
        // URL constructor throws MalformedURLException on a badly formed feed URL string.
        return appConfig.tabConfigurations
            ?.mapNotNull(TabConfiguration::newsFeedConfig)
            ?.map(NewsFeedClientConfiguration::url)
            ?.asSequence()
            ?.map(::URL)
            ?.sortedBy(URL::toString)
            ?.toList() ?: listOf()
    }
}
