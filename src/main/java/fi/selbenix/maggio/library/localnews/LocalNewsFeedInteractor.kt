/*
 * Builds one merged local news feed from the tab ids held by the local feed id list manager and
 * reports the outcome to registered listeners. update() maps each id to a feed provider and wraps
 * them in a FeedsDataProvider. When the tab group config names a merge-function asset that the
 * asset pack resolves to a file, update() creates a LocalNewsFeedProvider and forwards its
 * asynchronous result to listeners. An empty id list or an unavailable merge function is reported
 * through onFailUpdatingContent instead of being thrown.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import java.lang.ref.WeakReference

public class LocalNewsFeedInteractor (private val tabGroupConfig: TabGroupConfig) {
    private val localNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    private val feedProviderFactory = NewsFeedProviderFactoryHolder.factory
    /**
     * Weak references let listeners be garbage collected without calling removeListener; cleared
     * references stay in the list and are skipped when notifying.
     */
    private val listeners: MutableList<WeakReference<LocalNewsFeedInteractorListener>> = mutableListOf()
    private val assetPack = AssetPackHolder.getAssetPack()
    /**
     * Replaced on each update() call that finds a merge function, so it keeps the provider from
     * the latest such call.
     */
    private var localNewsFeedProvider: LocalNewsFeedProvider? = null

    public interface LocalNewsFeedInteractorListener {
        public fun onUpdateContent(feed: NewsFeed)
        public fun onFailUpdatingContent(e: Exception)
    }

    private fun notifyListenersOnFailUpdatingContent(e: Exception) {
        listeners.forEach {
            it.get()?.onFailUpdatingContent(e)
        }
    }

    private fun notifyListenersOnUpdateContent(feed: NewsFeed) {
        listeners.forEach {
            it.get()?.onUpdateContent(feed)
        }
    }

    public fun addListener(listener: LocalNewsFeedInteractorListener) {
        // Compares by identity, so registering the same listener twice stores it only once.
        val alreadyExists = listeners.any {
            it.get() === listener
        }
        if (!alreadyExists) {
            listeners.add(WeakReference(listener))
        }
    }

    public fun removeListener(listener: LocalNewsFeedInteractorListener) {
        // The loop breaks right after removing, so the iterator is never advanced over the changed
        // list.
        for (weakReference in listeners.iterator()) {
            if (weakReference.get() === listener) {
                listeners.remove(weakReference)
                break
            }
        }
    }

    public fun update() {
        val ids = localNewsFeedIdListManager.getIds()

        // With no ids, the call fails at once without building any providers.
        if (ids.count() == 0) {
            notifyListenersOnFailUpdatingContent(Exception("Empty ids"))
            return
        }

        // Ids the factory cannot map are dropped, and all are dropped when the factory is null, so
        // providers can be empty even when ids are not.
        val providers = ids.mapNotNull {
            feedProviderFactory?.getNewsFeedProviderFromTabId(it)
        }

        val feedDataProvider = FeedsDataProvider(providers)
        val assetIdentifier = tabGroupConfig.feedMergeFunctionAsset

        if (assetIdentifier != null) {
            val filePath: String? = assetPack?.getFilePath(assetIdentifier)
            if (filePath != null) {
                // The lambda defers loading the script until merge() runs, which happens on the
                // CPU pool inside LocalNewsFeedProvider.
                val merger = LocalNewsFeedsMerger {
                    HardcodedFeedMergeFunction(filePath).function
                }

                val localFeedIdentifier = tabGroupConfig.feedMergeFunctionFeedIdentifier

                localNewsFeedProvider = LocalNewsFeedProvider(localFeedIdentifier, feedDataProvider, merger, feedProviderFactory?.getFeedTransformer()).also {
                    it.update().success {
                        notifyListenersOnUpdateContent(it)
                    }.error {
                        notifyListenersOnFailUpdatingContent(Exception(it))
                    }
                }
            } else {
                // Both a missing file path and a missing asset identifier report the same message.
                notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
            }
        } else {
            notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
        }
    }
}
