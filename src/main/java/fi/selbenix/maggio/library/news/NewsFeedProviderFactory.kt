/*
 * Builds and caches news feed providers, each wired to an in-memory download of the feed URL, an
 * on-disk cache in a folder named from that URL, and a downloader factory that receives the merge
 * caller, the executors and an auth token supplier. The lookups by client configuration, by URL
 * with a merge config, and by tab id all end in the URL-keyed cache. Temporal providers skip that
 * cache and are rebuilt on every call. Refresh flags and the auth mode are read from the
 * configuration provider once, when a provider is built. purgeOldFeedFolders deletes asset
 * subfolders that match neither an active URL nor a preserved tab group prefix.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Single
import java.io.File
import java.util.concurrent.Executor

class NewsFeedProviderFactory(
    private val downloadQueue: IUrlDownloadQueue,
    val mraidFileProvider: () -> File?,
    private val assetsBaseDir: String,
    private val feedTransformer: FeedTransformer?,
    private val feedUrlProvider: (String) -> String?,
    private val mergeConfigProvider: (String) -> NewsFeedMergeConfiguration?,
    private val newsFeedConfigProvider: (String) -> NewsFeedClientConfiguration?,
    private val mergeCallerFactory: MergeCallerFactory,
    private val localTabGroupIds: List<String>?,
    val impressionBeaconPoster: ImpressionBeaconPoster,
    private val appLifecycle: ApplicationLifecycle,
    private val entitlementsProvider: EntitlementsProvider?,
    private val oAuth2LoginManager: OAuth2LoginManager?
) {
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor
    private val fsExecutor: Executor = ExecutorPool.fsExecutor
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor
    private val sectionFrontVisibilityTracker = Provider.static.sectionFrontVisibilityTracker

    /**
     * Holds the providers returned by the URL-keyed lookups; temporal providers are never stored
     * here.
     */
    private val newsFeedProviders: MutableMap<String, NewsFeedProviderImpl> = HashMap()

    fun getNewsFeedProvider(feedConfig: NewsFeedClientConfiguration): NewsFeedProviderImpl {
        // With no merge config, mergeCallerSingle is null and the provider is built without
        // merging.
        val mergeCallerSingle = feedConfig.mergeConfig?.let {
            mergeCallerFactory.make(it)
        }

        return getNewsFeedProvider(feedConfig.url, mergeCallerSingle)
    }

    fun getNewsFeedProvider(url: String, configuration: NewsFeedMergeConfiguration?): NewsFeedProviderImpl =
        getNewsFeedProvider(url, configuration?.let(mergeCallerFactory::make))

    /**
     * Only the first call for a given URL decides the merge caller; later calls with another
     * Single get the cached provider unchanged.
     */
    fun getNewsFeedProvider(url: String, mergeCallerSingle: Single<MergeCaller>?): NewsFeedProviderImpl {
        // News feed providers are keyed by raw URL only.
        return newsFeedProviders.getOrPut(url) {
            newsFeedProviderFactory(
                url,
                null,
                mergeCallerSingle
            )
        }
    }

    private fun newsFeedProviderFactory(
        url: String,
        id: String?,
        mergeCallerSingle: Single<MergeCaller>?
    ): NewsFeedProviderImpl {
        // An unparseable URL throws IllegalStateException here, so provider creation fails instead
        // of returning null.
        val baseUrl = URLDownload.getUrlFromString(url) ?: error("Invalid URL.")
        // The same URL always maps to the same folder name; purgeOldFeedFolders recomputes these
        // names to decide which folders to keep.
        val feedFolder = File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)!!)
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(baseUrl)
        // The cache id falls back to the URL, which always happens for cached providers because
        // they pass a null id.
        val feedCache = NewsFeedCache(url, File(feedFolder, "feed_cache").absolutePath, fsExecutor, feedTransformer, id ?: url)

        // Configuration is looked up by the string form of the parsed download URL, not the raw
        // string; with no configuration, both refresh skips are off.
        val skipBackgroundRefresh = newsFeedConfigProvider(download.getURL().toString())?.skipBackgroundRefresh ?: false
        val skipHiddenRefresh = newsFeedConfigProvider(download.getURL().toString())?.skipHiddenRefresh ?: false

        // With no configuration, the mode is NoAuthorization, so authProvider yields null.
        val authRefreshMode = newsFeedConfigProvider(download.getURL().toString())?.authRefreshMode
            ?: NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization

        // The token is resolved each time the downloader invokes this supplier, not once here. For
        // example, SendAuthorization with OAUTH2_ACCESS calls accessToken(), and a null login
        // manager gives null.
        val authProvider: suspend () -> String? = suspend {
            when (authRefreshMode) {
                is NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization -> null
                is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorization -> authRefreshMode.source
                is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> authRefreshMode.source
            }.let { source ->
                when (source) {
                    null -> null
                    NewsFeedClientConfiguration.AuthTokenSource.RICHIE_TOKEN -> entitlementsProvider?.jwt
                    NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ID -> oAuth2LoginManager?.idToken()
                    NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ACCESS -> oAuth2LoginManager?.accessToken()
                }
            }
        }

        // The lambdas are evaluated later by the provider. Each listener gets its own
        // NewsFeedDownloader, but all of them share one download, one cache and one auth supplier.
        return NewsFeedProviderImpl(
            download.getURL().toString(),
            skipHiddenRefresh,
            skipBackgroundRefresh,
            { appLifecycle.appInBackground },
            { sectionFrontVisibilityTracker.isSectionFrontVisible(download.getURL().toString()) },
            { listener ->
                NewsFeedDownloader(
                    downloadQueue,
                    download,
                    feedCache,
                    listener,
                    mergeCallerSingle,
                    mainThreadExecutor,
                    feedTransformer,
                    id ?: url,
                    backgroundExecutor,
                    fsExecutor,
                    authProvider
                )
            }
        )
    }

    fun getFeedTransformer(): FeedTransformer? {
        return feedTransformer
    }

    fun getNewsFeedProviderFromTabId(tabId: String): NewsFeedProviderImpl? {
        return (feedUrlProvider(tabId))?.let { url ->
            getNewsFeedProvider(
                url,
                mergeConfigProvider(tabId)
            )
        }
    }

    /**
     * Each call builds a new provider with no merge caller. It uses the same folder as a cached
     * provider for the same URL, but the given id becomes its cache id.
     */
    fun getTemporalFeedProvider(url: String, id: String?): NewsFeedProviderImpl {
        return newsFeedProviderFactory(
            url,
            id,
            null
        )
    }

    fun purgeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        // Runs on the CPU executor, so this method returns before any folder is deleted.
        backgroundExecutor.execute(Runnable {
            val currentActiveFeedDirectories = currentActiveFeedUrls.map { File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(it)!!) }
            val assetRoot = File(assetsBaseDir)
            // listFiles returns null when the directory is missing, and then nothing is deleted.
            assetRoot.listFiles()?.forEach { child ->
                val preservedTabGroupId = localTabGroupIds?.find { child.name.startsWith(it) }

                // File equality compares paths; both sides are built as File(assetsBaseDir, name),
                // so folders of active feeds match.
                if (!currentActiveFeedDirectories.contains(child) && preservedTabGroupId == null) {
                    Helpers.deleteDirectory(child)
                }
            }
        })
    }
}
