/*
 * Wraps one feed URL's downloader, keeps the last non-null feed it produced, and hands each result
 * to registered listeners and to a shared flow. Downloads start from preload, update or
 * updateOnlyIfNoContent. Each of these first applies the background and visibility skip rules, and
 * when skipping it republishes the cached feed instead of downloading. The downloader reports back
 * through onNewsFeedDownloaded, which clears the updating flag and publishes. Only preload and the
 * no-content path check the updating flag; update always asks for a forced download.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.utils.RichieErrorReporting
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class NewsFeedProviderImpl(
    override val url: String,
    private val skipUpdatesWhenInvisible: Boolean,
    private val skipUpdatesInBackground: Boolean,
    private val appIsInBackgroundProvider: () -> Boolean,
    private val sectionIsVisibleProvider: () -> Boolean,
    newsFeedDownloaderFactory: (NewsFeedDownloader.Listener) -> NewsFeedDownloader,
) : NewsFeedProvider, NewsFeedDownloader.Listener {

    override var feed: NewsFeed? = null
        private set
    private val newsFeedUpdateListeners = ArrayList<NewsFeedUpdateListener>()

    private var updating = false
    /**
     * The downloader receives this object as its listener, so its results come back through
     * onNewsFeedDownloaded.
     */
    private val newsFeedDownloader: NewsFeedDownloader = newsFeedDownloaderFactory.invoke(this)
    override val feedUpdated: Flow<NewsFeed?>
        get() = feedUpdatedPublisher
    /**
     * With one extra buffer slot and DROP_OLDEST, tryEmit never fails, and a slow collector sees
     * only the newest feed.
     */
    private val feedUpdatedPublisher = MutableSharedFlow<NewsFeed?>(
        extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private fun postFeedUpdated(feed: NewsFeed?) {
        // Iterate over a copy of the listeners
        val listenersCopy = ArrayList(newsFeedUpdateListeners)
        for (listener in listenersCopy) {
            listener.onNewsFeedUpdated(url, feed)
        }
        feedUpdatedPublisher.tryEmit(feed)
    }

    private fun skipBackgroundUpdate(): Boolean {
        return skipUpdatesInBackground && appIsInBackgroundProvider()
    }

    private fun skipInvisibleUpdate(): Boolean {
        return skipUpdatesWhenInvisible && !sectionIsVisibleProvider()
    }

    private fun skipUpdate(): Boolean {
        return skipBackgroundUpdate() || skipInvisibleUpdate()
    }

    private fun updateContent(forceToDownloadContents: Boolean) {
        newsFeedDownloader.download(forceToDownloadContents)
    }

    fun addListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.add(listener)
    }

    override fun onNewsFeedDownloaded(feed: NewsFeed?) {
        // Cleared on both outcomes, so a null result still lets a later preload start a new
        // download.
        updating = false
        // A null download leaves the previous feed in place, so listeners receive the cached feed,
        // which may itself still be null.
        if (feed != null) {
            this.feed = feed
            RichieErrorReporting.addBreadcrumb("Feed $url has been updated with ${feed.items?.size} items")
        } else {
            RichieErrorReporting.addBreadcrumb("Feed $url has been updated with a null")
        }
        postFeedUpdated(this.feed)
    }

    override fun preload() {
        if (skipUpdate()) {
            postFeedUpdated(feed)
            return
        }
        // This stops a second download while one is pending; update() ignores the flag.
        if (updating) {
            return
        }
        updating = true
        updateContent(false)
    }

    fun removeListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.remove(listener)
    }

    override fun update() {
        if (skipUpdate()) {
            postFeedUpdated(feed)
            return
        }
        updateContent(true)
    }

    fun updateOnlyIfNoContent(forcedUpdate: Boolean) {
        if (skipUpdate()) {
            postFeedUpdated(feed)
            return
        }
        // When feed is null and a download is pending, nothing is posted here; callers get the
        // result from the pending download's callback.
        if (feed == null && !updating) {
            if (forcedUpdate) {
                updateContent(true)
            } else {
                preload()
            }
        } else if (feed != null) {
            postFeedUpdated(feed)
        }
    }

    /**
     * Being a fun interface, it can be implemented with a lambda.
     */
    fun interface NewsFeedUpdateListener {
        fun onNewsFeedUpdated(url: String, feed: NewsFeed?)
    }

}
