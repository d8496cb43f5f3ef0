/*
 * Process-wide holder for one NewsFeedProviderFactory. configure builds a new factory from the
 * given dependencies and stores it, which replaces any earlier factory along with that factory's
 * cached providers. factory stays null until configure has run, so readers must handle null or
 * make sure configure was called first.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import java.io.File

public object NewsFeedProviderFactoryHolder {
    /**
     * The setter is private, so only configure assigns it; outside readers see the factory stored
     * by the latest configure call.
     */
    public var factory: NewsFeedProviderFactory? = null
        private set

    /**
     * Passes every argument to the factory constructor unchanged and in the same order.
     */
    public fun configure(
        downloadQueue: IUrlDownloadQueue,
        mraidFileProvider: () -> File?,
        assetsBaseDir: String,
        feedTransformer: FeedTransformer?,
        feedUrlProvider: (String) -> String?,
        mergeConfigProvider: (String) -> NewsFeedMergeConfiguration?,
        newsFeedConfigProvider: (String) -> NewsFeedClientConfiguration?,
        mergeCallerFactory: MergeCallerFactory,
        localTabGroupIds: List<String>?,
        impressionBeaconPoster: ImpressionBeaconPoster,
        appLifecycle: ApplicationLifecycle,
        entitlementsProvider: EntitlementsProvider?,
        oAuth2LoginManager: OAuth2LoginManager?
    ) {
        factory = NewsFeedProviderFactory(
            downloadQueue,
            mraidFileProvider,
            assetsBaseDir,
            feedTransformer,
            feedUrlProvider,
            mergeConfigProvider,
            newsFeedConfigProvider,
            mergeCallerFactory,
            localTabGroupIds,
            impressionBeaconPoster,
            appLifecycle,
            entitlementsProvider,
            oAuth2LoginManager
        )
    }
}
