package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import java.net.URL

/**
 * Returns a news feed provider for the tab whose news feed URL matches the given URL.
 */
internal class ManualNewsOfflinePrecacher(
    private val appConfig: AppConfig,
    private val newsFeedProviderFactory: NewsFeedProviderFactory,
) : (URL) -> NewsFeedProvider? {

    /**
     * Both sides are compared as URL objects; a configured URL that is malformed makes the URL
     * constructor throw here rather than skipping the tab.
     */
    override fun invoke(url: URL): NewsFeedProvider? {
        return appConfig.tabConfigurations
            ?.find { it.newsFeedConfig?.url?.run(::URL) == url }
            ?.newsFeedConfig
            ?.let(newsFeedProviderFactory::getNewsFeedProvider)
    }
}
