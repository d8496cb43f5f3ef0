/*
 * Preloads every news feed for the user's filtered tabs plus the locally added feeds, and runs
 * completion on the UI thread once they have all reported. The tab list is built on the calling
 * thread. Provider lookup, preloading and the purge of old feed folders run on the CPU executor.
 * One shared NewsProviderListener counts the URLs down and fires completion.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager

class NewsFeedsUpdater(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences
) {

    private val backgroundExecutor = ExecutorPool.cpuExecutor
    internal val mainThreadExecutor = UiThreadExecutor

    fun updateNewsFeeds(completion: () -> Unit) {
        // When there are no filtered tab configurations, completion is posted and the method
        // returns without purging any folders.
        val concatenatedFeeds = (userProfile.tabConfigurationsFilteredWithTabGroups ?: run {
                mainThreadExecutor.execute { completion.invoke() }
                return
            }).toMutableList()

        val localNewsFeedsIds = LocalNewsFeedIdListManager(sharedPreferences).ids
        // Local ids are looked up in the unfiltered tab list; ids with no matching tab are
        // dropped.
        concatenatedFeeds.addAll(localNewsFeedsIds.mapNotNull { id ->
                userProfile.tabConfigurations?.firstOrNull { it.identifier == id }
            })

        backgroundExecutor.execute {
            val feedUrls = ArrayList<String>()
            val providers = ArrayList<NewsFeedProviderImpl>()

            for (tabConfiguration in concatenatedFeeds) {
                val newsFeedConfig = tabConfiguration.newsFeedConfig
                if (newsFeedConfig != null) {
                    // The URL is recorded before the provider lookup, so the purge keeps its
                    // folder even when no provider comes back.
                    feedUrls.add(newsFeedConfig.url)

                    val newsFeedProvider =
                            NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(
                                newsFeedConfig)
                    if (newsFeedProvider != null) {
                        providers.add(newsFeedProvider)
                    }
                }
            }

            // No providers means no callbacks will arrive, so completion is posted straight away.
            if (providers.isEmpty()) {
                mainThreadExecutor.execute { completion.invoke() }
            } else {
                val listener = NewsProviderListener(feedUrls, this, completion, providers)
                for (provider in providers) {
                    provider.addListener(listener)
                    // The listener is added before preload because a skipped preload publishes
                    // immediately, and that result would otherwise be missed.
                    provider.preload()
                }
            }

            // Runs after preloads start; folders of urls not in feedUrls get purged.
            NewsFeedProviderFactoryHolder.factory?.purgeOldFeedFolders(feedUrls.toTypedArray())
        }
    }
}
