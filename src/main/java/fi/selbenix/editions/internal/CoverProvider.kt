/*
 * Supplies edition covers as scaled bitmaps or as raw bytes. It prefers a network download and
 * falls back to the cover cache if any step fails. Cache reads and writes are moved onto the fs
 * scheduler, while scaling of cached bitmaps runs on the cpu scheduler. A downloaded cover is
 * saved only if it decodes. In the bitmap path it must also be larger than the cached copy in some
 * dimension.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor

import kotlin.math.min
import kotlin.math.round

internal class CoverProvider(
    private val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue
) {

    private val urlSingleFactory = URLSingleFactory.make(downloadQueue)
    private val fsScheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler = Schedulers.from(cpuExecutor)

    /**
     * Either dimension is enough. For example, a 300x900 cover in a 600x800 box passes because 900
     * >= 800, so no download is needed.
     */
    private fun coverSizeIsBigEnough(size: IntSize, boundingBoxSize: IntSize) =
        size.width >= boundingBoxSize.width || size.height >= boundingBoxSize.height

    private fun getCoverBytesFromCache(editionId: UUID): Single<ByteArray> {
        // Starting from a dummy value means the cache read happens on subscription on the fs
        // scheduler. A missing entry becomes an error, and the bytes are delivered on the cpu
        // scheduler.
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .map { cache.coverBytesForEdition(editionId) ?: throw Exception("no cached bitmap") }
            .observeOn(cpuScheduler)
    }

    private fun getCoverFromCache(editionId: UUID, size: IntSize): Single<Bitmap> {
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .map { cache.coverForEdition(editionId) ?: throw Exception("no cached bitmap") }
            .observeOn(cpuScheduler)
            .map { scaleCover(it, size) }
    }

    private fun scaleCover(bitmap: Bitmap, size: IntSize): Bitmap {
        // Keeps the aspect ratio and fits inside the box, scaling up as well as down. For example,
        // 1000x1500 in a 600x800 box gives min(533.3, 600), so the width is 533 and the height is
        // round(799.5) = 800.
        val desiredWidth = min(bitmap.width.toFloat() * size.height / bitmap.height, size.width.toFloat())
        val compatibleWidth = round(desiredWidth).toInt()
        val compatibleHeight = round(bitmap.height.toFloat() * compatibleWidth / bitmap.width).toInt()
        // The original instance is returned when the rounded size already matches.
        if (compatibleWidth != bitmap.width || compatibleHeight != bitmap.height) {
            return Bitmap.createScaledBitmap(bitmap, compatibleWidth, compatibleHeight, true)
        } else {
            return bitmap
        }
    }

    fun getCover(editionId: UUID,
                        url: URL,
                        boundingBoxSize: IntSize,
                        fromCache: Boolean): Single<Bitmap> {
        return when {
            // Reads only the cache and never downloads; a missing cover ends as an error.
            fromCache -> {
                getCoverFromCache(editionId, boundingBoxSize)
            }
            else -> {
                Single.just(Unit)
                    .observeOn(fsScheduler)
                    .flatMap {
                        val coverSize = cache.coverSizeForEdition(editionId)
                        // Downloads when nothing is cached or when the cached cover is smaller
                        // than the box in both dimensions. Otherwise the cached bitmap is used as
                        // is.
                        if (coverSize == null || !coverSizeIsBigEnough(coverSize, boundingBoxSize)) {
                            urlSingleFactory.makeMemorySingle(URLDownloadRequest(url))
                                .observeOn(fsScheduler)
                                .map { response ->
                                    val bitmap = BitmapFactory.decodeByteArray(response.bytes, 0, response.bytes.size)
                                        ?: throw Exception("could not decode cover")
                                    // Only replace the cached cover with a larger one
                                    if (coverSize == null || bitmap.width > coverSize.width || bitmap.height > coverSize.height) {
                                        cache.saveCoverForEdition(editionId, response.bytes)
                                    }
                                    // In this path both decoding and scaling run on the fs
                                    // scheduler, not the cpu one.
                                    scaleCover(bitmap, boundingBoxSize)
                                }
                        } else {
                            val bitmap = cache.coverForEdition(editionId) ?: throw Exception("no cover in cache")
                            return@flatMap Single.just(scaleCover(bitmap, boundingBoxSize))
                        }
                    }
                    .onErrorResumeNext(getCoverFromCache(editionId, boundingBoxSize))
            }
        }
    }

    fun getCoverBytes(
        editionId: UUID,
        url: URL,
        fromCache: Boolean
    ): Single<ByteArray> {
        return when {
            fromCache -> {
                getCoverBytesFromCache(editionId)
            }
            else -> {
                Single.just(Unit)
                    .observeOn(fsScheduler)
                    .flatMap {
                        val coverSize = cache.coverSizeForEdition(editionId)
                        // Unlike getCover, there is no size check here: any cached cover is used,
                        // and a download happens only when none is cached.
                        if (coverSize == null) {
                            urlSingleFactory.makeMemorySingle(URLDownloadRequest(url))
                                .observeOn(fsScheduler)
                                .map { response ->
                                    val bitmap = BitmapFactory.decodeByteArray(response.bytes, 0, response.bytes.size)
                                    // The bytes are returned even if they do not decode as a
                                    // bitmap, but only decodable bytes are stored in the cache.
                                    if (bitmap != null) {
                                        cache.saveCoverForEdition(editionId, response.bytes)
                                    }
                                    response.bytes
                                }
                        } else {
                            val bytes = cache.coverBytesForEdition(editionId) ?: throw Exception("no cover in cache")
                            return@flatMap Single.just(bytes)
                        }
                    }
                    .onErrorResumeNext(getCoverBytesFromCache(editionId))
            }
        }
    }
}
