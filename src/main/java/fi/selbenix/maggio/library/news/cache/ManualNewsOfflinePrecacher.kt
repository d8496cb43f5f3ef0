/*
 * Pre-caches news articles for offline reading across every configured feed URL and reports
 * combined progress as a flow. The outer cache() starts one concurrent child per URL, each
 * collecting cache(url). That call triggers a provider update, waits for the first updated feed
 * and passes its article identifications to SectionOfflineArticlesPrecacher. Each section's latest
 * snapshot is stored in one shared ProgressTracker keyed by URL, and the aggregate is re-emitted
 * after every section update.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context

import fi.selbenix.common.Scopes
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking

import java.net.URL

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull

class ManualNewsOfflinePrecacher(
    private val context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val providerFactory: (URL) -> NewsFeedProvider?,
    private val newsFeedUrls: () -> Collection<URL>,
) {
    data class SectionCacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val sectionFailed: Boolean,
        val url: URL,
    )

    data class CacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val failedSections: Int,
        val updatedSections: Set<URL>,
    ) {
        companion object {
            val zero = CacheProgress(0, 0, 0, 0, emptySet())
        }
    }

    /**
     * Access is synchronized because the per-URL collectors in cache() share one tracker.
     */
    internal class ProgressTracker {
        private val sections = mutableMapOf<URL, SectionCacheProgress>()

        @Synchronized
        fun handleSectionCacheProgress(sectionCacheProgress: SectionCacheProgress) {
            // Replaces rather than adds: a section reporting completed 2 and then 5 contributes 5,
            // not 7.
            sections[sectionCacheProgress.url] = sectionCacheProgress
        }

        @Synchronized
        fun progress(): CacheProgress {
            // updatedSections includes every URL that has reported at least once, failed sections
            // too.
            return sections.values.fold(CacheProgress.zero) { acc, progress ->
                acc.copy(
                    total = acc.total + progress.total,
                    completed = acc.completed + progress.completed,
                    failed = acc.failed + progress.failed,
                    failedSections = acc.failedSections + if (progress.sectionFailed) 1 else 0,
                    updatedSections = acc.updatedSections + progress.url,
                )
            }
        }
    }

    suspend fun cache(): Flow<CacheProgress> = channelFlow {
        val progressTracker = ProgressTracker()

        newsFeedUrls()
            .map { url ->
                async {
                    // After each section update the whole aggregate is sent, so collectors see
                    // totals across all sections.
                    cache(url).collect { sectionProgress ->
                        progressTracker.handleSectionCacheProgress(sectionProgress)
                        send(progressTracker.progress())
                    }
                }
            }
            .awaitAll()
    }

    internal suspend fun cache(url: URL): Flow<SectionCacheProgress> = channelFlow {
        // With no provider, the section emits nothing and never counts toward totals.
        val provider = providerFactory(url) ?: return@channelFlow

        // don't block the flow completion.
        Scopes.main.launch {
            provider.update()
        }
        // This zero snapshot registers the section before its feed arrives.
        send(SectionCacheProgress(0, 0, 0, false, url))

        // Only the first feed is used; if the flow ends empty, the section is marked failed below.
        val newsFeed = provider.feedUpdated.firstOrNull()

        if (newsFeed != null) {
            // A null article list yields no ids.
            val ids = newsFeed.articles?.map { article ->
                NewsArticleIdentification(article.publisherId, article.contentHash)
            }.orEmpty()

            SectionOfflineArticlesPrecacher(context, ids, newsCache, newsNetworking, url).run()
                .collect { progress ->
                    send(SectionCacheProgress(progress.total, progress.completed, progress.failed, false, url))
                }
        } else {
            send(SectionCacheProgress(0, 0, 0, true, url))
        }
    }
}
