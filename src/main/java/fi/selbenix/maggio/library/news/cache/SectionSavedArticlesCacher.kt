/*
 * Runs one collector in the main scope from start() until stop(). The collector receives offline
 * article ids grouped by section URL. It keeps only the sections whose URL is among the configured
 * feed URLs and precaches them one after another.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking

import java.net.URL

import kotlinx.coroutines.Job

/**
 * Keeps the articles of the offline sections cached: whenever such a section's feed is updated,
 * its new or changed offline articles are downloaded with their assets.
 */
internal class SectionSavedArticlesCacher(
    private val context: Context,
    private val newsCache: NewsCache,
    private val newsFeedUrls: Collection<URL>,
    private val newsNetworking: NewsNetworking,
    newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    savedArticlesSource: () -> Any,
) {
    private val offlineArticleIdsFlow = articleIdsFlow(newsFeedsUpdatesObserver, true)

    private var job: Job? = null

    private suspend fun handle(sectionUrl: URL, articleIds: Collection<NewsArticleIdentification>) {
        try {
            // collect {} drives the precacher's flow to its end and drops its values. Any error is
            // logged, so one section's failure stops neither the other sections nor the collector.
            SectionOfflineArticlesPrecacher(context, articleIds, newsCache, newsNetworking, sectionUrl).run().collect {}
        } catch (error: Throwable) {
            Log.warn(error)
        }
    }

    fun start() {
        job = Scopes.main.launchWithOuterScope {
            // Sections are handled in order, each waiting for the previous precache to finish. A
            // slow section therefore delays the later sections and the handling of the next
            // emission.
            offlineArticleIdsFlow.collect { sections ->
                sections
                    .filter { (sectionUrl, _) -> sectionUrl in newsFeedUrls }
                    .forEach { (sectionUrl, articleIds) -> handle(sectionUrl, articleIds) }
            }
        }
    }

    fun stop() {
        // Cancelling the job stops the collecting and any precache in progress.
        job?.cancel()
        job = null
    }
}
