package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import java.net.URL

class SectionOfflineArticlesPrecacher(
    context: Context,
    private val articleIds: Collection<NewsArticleIdentification>,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val sectionUrl: URL,
) {
    private var started = false

    data class Progress(val completed: Int, val failed: Int, val finished: Boolean, val remaining: Int)

    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)

    fun run(): Flow<Progress> {
        return channelFlow<Progress> {
            // Checked when the flow is collected, not when run() is called, so a second collection
            // of any returned flow trips the assert.
            RAssert.assert(!started)
            started = true

            val articleCount = articleIds.size
            val remaining = articleIds.toMutableList()
            var failed = 0

            fun reportProgress(remaining: MutableList<NewsArticleIdentification>, isFinished: Boolean = false): Progress {
                // Everything taken off the list and not failed counts as completed, including
                // articles already in the cache. Example: 5 ids, 2 still remaining, 1 failed gives
                // completed = 2.
                val completed = articleCount - remaining.size - failed
                return Progress(completed, failed, isFinished, remaining.size)
            }

            // With an empty id collection the loop never runs and no progress is emitted at all.
            while (remaining.isNotEmpty()) {
                send(reportProgress(remaining))

                // Removed before the fetch, so a failed article is counted once in failed and is
                // never retried.
                val articleId = remaining.removeAt(0)
                val cachedArticle = newsCache.readArticle(articleId)
                if (cachedArticle != null) {
                    // Already cached: only mark it for this section and move on
                    newsCache.markArticleForOffline(articleId, sectionUrl)
                    continue
                }

                try {
                    val cloudArticle = newsNetworking.articleFeedArticle(articleId).valueOrThrow()
                    newsCache.keepArticleForOffline(articleId, sectionUrl, cloudArticle.data)
                    assetSaver.cache(cloudArticle.article, articleId)
                } catch (e: Exception) {
                    failed++

                    Log.error {"Error handling article $articleId:"}
                    Log.error(e)
                }

                // A cleanup failure is only logged, so it never counts as a failed article.
                try {
                    expireSectionCached(articleIds, newsCache, sectionUrl)
                } catch (e: Exception) {
                    Log.error { "Error cleaning up after precaching section URL $sectionUrl" }
                    Log.error(e)
                }

                send(reportProgress(remaining, true))
            }
        }
    }
}
