/*
 * Downloads a section's articles into the offline news cache one at a time and reports progress as
 * a Flow. Articles already in the cache are only marked for the section. Others are fetched, kept
 * for offline use and have their assets saved through SingleArticleAssetsSaver, while errors are
 * counted as failures. After each fetch attempt, the section's offline marks are pruned and
 * orphaned articles are deleted.
 */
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
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsNetworkingResult
import fi.selbenix.maggio.library.news.imageUrlForPhotoGallery

class SectionOfflineArticlesPrecacher(
    context: Context,
    private val articleIds: Collection<NewsArticleIdentification>,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val sectionUrl: URL,
) {
    /**
     * This is set when the flow is first collected, not when run() is called, so a second
     * collection trips the assert.
     */
    private var started = false

    data class Progress(val completed: Int, val failed: Int, val finished: Boolean, val remaining: Int) {
        /**
         * This always equals the original id count, because completed is derived from it. For
         * example, 5 ids with 1 failed and 2 remaining give completed 2 and total 5.
         */
        val total: Int
            get() = completed + failed + remaining
    }

    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)

    fun run(): Flow<Progress> {
        return channelFlow<Progress> {
            RAssert.assert(!started)
            started = true

            val articleCount = articleIds.size
            val remaining = articleIds.toMutableList()
            var failed = 0

            fun reportProgress(remaining: MutableList<NewsArticleIdentification>, isFinished: Boolean = false): Progress {
                // This counts both cache hits and successful fetches. Since progress is sent
                // before removal, the first emission is completed 0 with remaining equal to
                // articleCount.
                val completed = articleCount - remaining.size - failed
                return Progress(completed, failed, isFinished, remaining.size)
            }

            // With an empty id collection the loop never runs and only the finished progress is emitted.
            while (remaining.isNotEmpty()) {
                send(reportProgress(remaining))

                // The id is removed before it is processed, so a failed article is not retried.
                val articleId = remaining.removeAt(0)
                val cachedArticle = newsCache.readArticle(articleId)
                if (cachedArticle != null) {
                    // Already cached: only mark it for this section and move on
                    newsCache.markArticleForOffline(articleId, sectionUrl)
                    // Skipping here also skips the expiry step below, which runs only after a
                    // fetch attempt.
                    continue
                }

                // An exception from any of these three steps counts the article as failed, even if
                // keepArticleForOffline already stored it.
                try {
                    val cloudArticle = newsNetworking.articleFeedArticle(articleId).valueOrThrow()
                    newsCache.keepArticleForOffline(articleId, sectionUrl, cloudArticle.data)
                    assetSaver.cache(cloudArticle.article, articleId)
                } catch (e: Exception) {
                    failed++

                    Log.error {"Error handling article $articleId:"}
                    Log.error(e)
                }

                try {
                    // The full original id list is passed as the section's membership, so ids
                    // still pending are not unmarked.
                    expireSectionCached(articleIds, newsCache, sectionUrl)
                } catch (e: Exception) {
                    Log.error { "Error cleaning up after precaching section URL $sectionUrl" }
                    Log.error(e)
                }
            }

            // This final emission always has remaining 0 and finished true.
            send(reportProgress(remaining, true))
        }
    }
}

/**
 * Unmarks for offline use the section's articles that it no longer holds, then deletes the
 * articles and assets that nothing keeps any more.
 */
internal suspend fun expireSectionCached(
    articleIds: Collection<NewsArticleIdentification>,
    newsCache: NewsCache,
    sectionUrl: URL,
) {
    newsCache.unmarkOffline(sectionUrl, articleIds)
    newsCache.deleteOrphanedArticles()
}

/**
 * Stores an article's assets and gallery photos in the news cache under the URLs from which the
 * article's page loads them, so that the page opens offline.
 */
internal class SingleArticleAssetsSaver(
    private val context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
) {
    suspend fun cache(article: NewsArticleFeedArticle, id: NewsArticleIdentification) {
        // Null asset or gallery lists count as empty, and distinct ensures that a URL shared by
        // several entries is fetched once.
        val urls = article.assets.orEmpty().map { it.url } +
            article.photoGalleries.orEmpty().flatten().map { imageUrlForPhotoGallery(context, it) }
        urls.distinct().forEach { url ->
            when (val result = newsNetworking.fetchAsset(url)) {
                is NewsNetworkingResult.Ok -> {
                    // use closes the content stream after all bytes are read.
                    val data = result.content.use { it.readBytes() }
                    newsCache.saveAsset(id, URL(url), result.mimeType, imageSize(data), data)
                }
                else -> Log.warn { "Asset $url of article ${id.publisherId} not cached: $result" }
            }
        }
    }

    private fun imageSize(data: ByteArray): IntSize? {
        // inJustDecodeBounds reads only the header dimensions without allocating a bitmap. Data
        // that is not a decodable image leaves non-positive sizes, so null is returned.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        return if (options.outWidth > 0 && options.outHeight > 0) IntSize(options.outWidth, options.outHeight) else null
    }
}
