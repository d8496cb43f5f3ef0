package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver

import java.net.URL

import kotlinx.coroutines.Job

/**
 * A class to keep track of sections that are available offline and
 * to remove old offline content when sections are updated with new
 * content.
 */
internal class NewsOfflineCacheCleaner(
    private val newsCache: NewsCache,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
) {
    private val articleIdsFlow = articleIdsFlow(newsFeedsUpdatesObserver, true)
   
    private var job: Job? = null
    
    private suspend fun handle(sectionUrl: URL, articleIds: Collection<NewsArticleIdentification>) {
        // Errors are caught here so that one failed section does not end the collection and later
        // updates are still handled.
        try {
            expireSectionCached(articleIds, newsCache, sectionUrl)
        } catch (error: Throwable) {
            Log.warn(error)
        }
    }
    
    /**
     * Starts listening for feed updates in order to remove old offline-related cache entries
     * when a new feed instance is cached.
     */
    fun start() {
        job = Scopes.main.launchWithOuterScope {
            // Each emission pairs a section URL with its current article IDs, which decide which
            // older offline entries expire.
            articleIdsFlow.collect { sections ->
                sections.forEach { (sectionUrl, articleIds) -> handle(sectionUrl, articleIds) }
            }
        }
    }
    
    /**
     * Stops observing feed updates for removing old offline data from feeds.
     *
     * Offline availability for feeds is not removed when calling this method.
     */
    fun stop() {
        job?.cancel()
        // Clearing the job lets start() launch a new collection later.
        job = null
    }
}
