/*
 * Loads a cached news image as a Bitmap: the cache lookup block runs as a coroutine on the default
 * dispatcher, decoding runs on the CPU executor pool, and the result is delivered on the UI
 * scheduler. The two extensions below are lookup blocks for it.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import java.net.URL
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

fun newsCacheImage(
    newsCacheSingle: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (newsCache: Optional<NewsCache>) -> Optional<NewsCache.CachedAsset>
): Single<Optional<Bitmap>> {
    return newsCacheSingle.flatMap { newsCache -> coroutineSingle(CoroutineScope(Dispatchers.Default)) {
        newsCacheBlock(newsCache)
    } }
        .observeOn(Schedulers.from(ExecutorPool.cpuExecutor))
        .map { cachedAssetOptional: Optional<NewsCache.CachedAsset> ->
            val imageBytes = cachedAssetOptional.value?.data ?: throw Exception("Not found in cache")
            // A missing asset throws above and onErrorReturn turns that into an empty Optional;
            // bytes BitmapFactory cannot decode give a null bitmap, so the caller gets an empty
            // result either way.
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            Optional(bitmap)
        }
        .observeOn(UiScheduler.scheduler)
        .onErrorReturn { Optional(null) }
}

/**
 * A null url or an empty cache Optional yields an empty Optional without any lookup.
 */
suspend fun Optional<NewsCache>.existingImage(url: URL?): Optional<NewsCache.CachedAsset> =
    Optional(url?.let { value?.asset(it) })

suspend fun Optional<NewsCache>.largestImageIgnoringQueryParameters(url: URL?): Optional<NewsCache.CachedAsset> =
    Optional(url?.let { value?.largestAssetIgnoringQueryParameters(it) })
