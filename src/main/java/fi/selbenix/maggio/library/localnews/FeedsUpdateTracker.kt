/*
 * Waits until every news feed provider has reported an update, then emits their loaded HTML
 * contents once through a SingleSubject. Construction subscribes to each provider's feedUpdated
 * flow on the main scope. update() then asks the providers to refresh and returns the subject.
 * Once all providers have reported, a filesystem executor reads the content files in provider
 * order, stops the subscriptions and emits the result.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsFeedProvider
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class FeedsUpdateTracker(private val feedProviders: List<NewsFeedProvider>) {
    private val fsExecutor = ExecutorPool.fsExecutor
    /**
     * A SingleSubject ignores any onSuccess after the first, so the list is delivered once.
     */
    private val single = SingleSubject.create<List<String>>()
    /**
     * Keyed by URL, so providers that share a URL fill one slot.
     */
    private val updatedFeeds = mutableMapOf<String, NewsFeed>()
    private var jobs: List<Job> = emptyList()

    init {
        jobs = feedProviders.map { provider: NewsFeedProvider ->
                provider.feedUpdated.onEach { onNewsFeedUpdated(provider.url, it) }.launchIn(Scopes.main)
        }
    }

    private fun removeAsListener() = Scopes.main.launchWithOuterScope {
        jobs.forEach { it.cancel(null) }
        jobs = emptyList()
    }

    fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // A null feed still counts as reported and is stored as an empty feed for that URL.
        updatedFeeds[url] = feed ?: NewsFeedParser.emptyFeed(url)
        // Example: with three providers, the first two updates only log progress and the third
        // starts loading.
        if (updatedFeeds.size == feedProviders.size) {
            // Every feed has reported; load their contents off the main thread
            fsExecutor.execute {
                val data = mutableListOf<String>()
                for (provider in feedProviders) {
                    updatedFeeds[provider.url]?.let { feed ->
                        val contentFilePath = feed.contentFilePath
                        if (contentFilePath != null) {
                            val htmlTemplate = File(contentFilePath)
                            val loadedHtml = Helpers.loadStringFromDisk(htmlTemplate)
                            if (loadedHtml != null) {
                                data.add(loadedHtml)
                            } else {
                                // A feed whose file cannot be read is skipped, so the list can be
                                // shorter than the provider count.
                                Log.warn("LocalNews: Data for feed @$contentFilePath couldn't be loaded")
                            }
                        } else {
                            Log.warn("LocalNews: Feed doesn't have content file")
                        }
                    }
                }
                if (data.isEmpty()) {
                    Log.warn("LocalNews: Data for feeds couldn't be loaded")
                }
                // Stops listening to the feed flows before the result is emitted.
                removeAsListener()
                Log.debug("LocalNews: data size ${data.size}")
                single.onSuccess(data)
            }
        } else {
            Log.debug("LocalNews: waiting for feeds to finish, completed: ${updatedFeeds.size} of ${feedProviders.size}")
        }
    }

    /**
     * With an empty provider list no update ever arrives, so the returned Single never emits.
     */
    fun update(): Single<List<String>> {
        feedProviders.forEach { provider: NewsFeedProvider ->
            provider.update()
        }
        return single
    }
}
