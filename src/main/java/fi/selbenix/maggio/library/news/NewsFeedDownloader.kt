/*
 * Fetches a news feed through one URLDownload and hands each result to the listener on
 * listenerExecutor. Construction registers this object as the download's listener and starts
 * loading the cache; when loading ends, a cached feed with an etag is reported and feedCacheLoaded
 * is released. download() waits on that signal, sets or clears the Authorization header, then
 * queues the download. On completion, work moves to fsExecutor: a 200 or 206 body is optionally
 * merged, transformed, parsed and saved, and each failing path reports the cached feed instead.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.Executor
import kotlinx.coroutines.async

/**
 * Downloads a news feed through a single [URLDownload] instance.
 *
 * The download only starts after the news feed cache has been loaded.
 */
class NewsFeedDownloader @JvmOverloads constructor(
    private val downloadQueue: IUrlDownloadQueue,
    private val feedDownload: URLDownload,
    private val feedCache: NewsFeedCache,
    private val listener: Listener,
    private val mergeCaller: Single<MergeCaller>?,
    private val listenerExecutor: Executor,
    private val feedTransformer: FeedTransformer?,
    private val feedId: String?,
    private val cacheCallbackExecutor: Executor = ExecutorPool.cpuExecutor,
    private val fsExecutor: Executor = ExecutorPool.fsExecutor,
    private val authTokenProvider: suspend () -> String?,
) : URLDownload.Listener() {

    /**
     * A SingleSubject keeps its value, so download() calls made before or after the cache loads
     * each run once loading has finished.
     */
    private val feedCacheLoaded = SingleSubject.create<Unit>()

    init {
        feedDownload.setListener(this)
        // The callback runs on cacheCallbackExecutor, and it is the only place feedCacheLoaded is
        // completed.
        feedCache.load(cacheCallbackExecutor) {
            // A cached feed is reported only when an etag was stored with it.
            if (feedCache.cachedResponseEtag != null && feedCache.cachedFeed != null) {
                this.notifyListener(feedCache.cachedFeed)
            }
            this.feedCacheLoaded.onSuccess(Unit)
        }
    }

    /**
     * The listener is always called on listenerExecutor, never on the caller's thread.
     */
    internal fun notifyListener(feed: NewsFeed?) {
        listenerExecutor.execute {
            listener.onNewsFeedDownloaded(feed)
        }
    }

    interface Listener {

        fun onNewsFeedDownloaded(feed: NewsFeed?)
    }

    /**
     * Runs in Scopes.main because the token provider suspends; the returned Deferred is not kept.
     */
    private fun performDownload(prioritized: Boolean) {
        Scopes.main.async {
            suspendingPerformDownload(prioritized)
        }
    }

    private suspend fun suspendingPerformDownload(prioritized: Boolean) {
        // Without a token, any previously set Authorization header is cleared
        authTokenProvider()?.let { token -> feedDownload.setBearerToken(token) }
                ?: feedDownload.setRequestHeader("Authorization", null)

        if (prioritized) {
            // The queue is asked to cancel earlier instances of this download before running it
            // first.
            downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
        } else {
            downloadQueue.queueDownload(feedDownload)
        }
    }

    fun download(prioritized: Boolean) {
        // The BiConsumer form runs on success or error; the disposable is dropped.
        feedCacheLoaded.subscribe { _, _ -> performDownload(prioritized) }.ignoreDisposable()
    }

    // URLDownload.Listener
    override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
        fsExecutor.execute {
            // Only 200 and 206 count as a fresh feed; a failed download or any other status
            // reports the cached feed.
            if (success && (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
                try {
                    // A null body becomes empty text; Gson reads that as null, so parseNewsFeed
                    // throws "Empty feed" and the cached feed is reported.
                    val fetchedJson = download.getResponseAsUTF8String() ?: ""
                    // mergeCaller supplies a MergeCaller asynchronously, and flatMap passes the
                    // fetched JSON to its tryMerge.
                    val maybeMergedJson = (mergeCaller?.flatMap {
                        it.tryMerge(fetchedJson)
                    } ?: run {
                        Log.debug("No mergeCaller found in NewsFeedDownloader, using feed as-is")
                        Single.just(fetchedJson)
                    })
                        .observeOn(Schedulers.from(fsExecutor))

                    // observeOn above brings both callbacks back onto fsExecutor.
                    maybeMergedJson.subscribeBy(
                        onError = {
                            Log.error("Unexpected error from MergeCaller: $it")
                            this.notifyListener(feedCache.cachedFeed)
                        },
                        onSuccess = { mergedJson ->
                            val processedJson = feedTransformer?.transform(mergedJson, feedId) ?: mergedJson

                            val newFeed = try {
                                // save receives the parsed feed, the merged and transformed JSON
                                // and the response etag, and its return value is what gets
                                // reported.
                                feedCache.save(NewsFeedParser.parseNewsFeed(processedJson), mergedJson, processedJson, download.getEtag())
                            } catch (e: Exception) {
                                // A parse or save failure falls back to the previously cached
                                // feed.
                                Log.error(e)
                                feedCache.cachedFeed
                            }
                            this.notifyListener(newFeed)
                        })
                } catch (e: Exception) {
                    // Catches errors thrown while reading the response or building the chain,
                    // before any subscription callback runs.
                    Log.error(e)
                    this.notifyListener(feedCache.cachedFeed)
                }
            } else {
                this.notifyListener(feedCache.cachedFeed)
            }
        }
    }
}
