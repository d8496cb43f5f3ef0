/*
 * Serves edition cover images as either a decoded Bitmap or raw bytes, fitted to a requested size.
 * Each request checks the size, builds a scaled cover URL and asks CoverProvider for the image.
 * CoverProvider is backed by an EditionsCoverCache on internal storage and by the download queue.
 * A request is flagged local when no internet connection is reported. Results are observed on
 * UiScheduler.scheduler and passed to a completion callback, and the returned Cancelable lets the
 * caller dispose the subscription.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.CoverError
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.disposables.Disposable
import java.net.URL

/**
 * The connectivity provider is called on every request, not at construction, so each request sees
 * the connection state at that moment.
 */
internal class EditionCoverProviderImpl(
    private val downloadQueue: IUrlDownloadQueue,
    context: Context,
    private val isInternetConnectionAvailableProvider: () -> Boolean,
    keepInCachePolicy: KeepInCachePolicy,
) : EditionCoverProvider {
    /**
     * Covers live in the internal-storage editions cover folder; the constructor's keep-in-cache
     * policy is handed only to this cache.
     */
    private val cache = EditionsCoverCache(
        cacheFolder = DataStorage.editionsCoverCacheDir(context, StorageOption.INTERNAL),
        fsExecutor = ExecutorPool.fsExecutor,
        keepInCachePolicy = keepInCachePolicy,
    )
    /**
     * Shares the cache above and the same fsExecutor; it is internal rather than private, so other
     * code in the module can reach it.
     */
    internal val coverProvider = CoverProvider(
        cache = cache,
        fsExecutor = ExecutorPool.fsExecutor,
        cpuExecutor = ExecutorPool.cpuExecutor,
        downloadQueue = downloadQueue,
    )

    /**
     * Passes the edition's cover URL, the target size and FIT mode to ScaledImageUrlProvider;
     * URL() throws MalformedURLException if the returned string is not a valid URL.
     */
    private fun coverUrlForEdition(edition: Edition, size: IntSize): URL {
        val scaledUrl = ScaledImageUrlProvider.scaledImageUrl(
            edition.coverUrl,
            size,
            1,
            ScaledImageUrlProvider.ScaledImageMode.FIT,
        )
        return URL(scaledUrl)
    }

    override fun coverBitmapForEdition(
        edition: Edition,
        boundingBoxSize: IntSize,
        completion: (bitmap: Bitmap?, error: CoverError?) -> Unit,
    ): Cancelable {
        val url = coverUrlForEdition(edition, boundingBoxSize)

        // A zero or negative side, such as 0x300, calls completion with INVALID_BOUNDING_BOX
        // before this method returns, and hands back an ErrorCancelable because no request was
        // started.
        if (boundingBoxSize.width <= 0 || boundingBoxSize.height <= 0) {
            completion(null, CoverError.INVALID_BOUNDING_BOX)
            return ErrorCancelable()
        }

        // With no internet the request is flagged local, and the flag is passed to CoverProvider
        // as its last argument.
        val isLocalEditionsService = !isInternetConnectionAvailableProvider()

        // Keeps the subscription so that cancel() can dispose it; didCancel stays true once set
        // and is what isCanceled() reports.
        val cancelable = object : Cancelable {
            private var disposable: Disposable? = null
            var didCancel: Boolean = false
                private set

            override fun cancel() {
                disposable?.dispose()
                disposable = null
                didCancel = true
            }

            fun getCover(edition: Edition, url: URL, boundingBox: IntSize, local: Boolean) {
                val single = coverProvider.getCover(
                    edition.id,
                    url,
                    boundingBox,
                    local
                ).observeOn(UiScheduler.scheduler)

                // Every error, whatever its cause, is reported as NO_CACHED_COVER, or as CANCELED
                // if cancel() ran first; a success after cancel() is also turned into CANCELED, so
                // a canceled request is never handed a bitmap.
                disposable = single.subscribeBy(
                    onError = {
                        if (!didCancel) {
                            completion(null, CoverError.NO_CACHED_COVER)
                        } else {
                            completion(null, CoverError.CANCELED)
                        }
                    },
                    onSuccess = {
                        if (!didCancel) {
                            completion.invoke(it, null)
                        } else {
                            completion(null, CoverError.CANCELED)
                        }
                    }
                )
            }

            override fun isCanceled(): Boolean = didCancel
        }

        // The subscription starts before the Cancelable is returned, so a later cancel() from the
        // caller disposes the running request.
        cancelable.getCover(edition, url, boundingBoxSize, isLocalEditionsService)

        return cancelable
    }

    override fun coverBytesForEdition(
        edition: Edition,
        targetSize: IntSize,
        completion: (bitmapData: ByteArray?, error: CoverError?) -> Unit,
    ): Cancelable {
        // The size is checked first, so an invalid size such as 200x0 never reaches
        // ScaledImageUrlProvider, and completion gets INVALID_BOUNDING_BOX before the method
        // returns.
        if (targetSize.width <= 0 || targetSize.height <= 0) {
            completion(null, CoverError.INVALID_BOUNDING_BOX)
            return ErrorCancelable()
        }

        val url = coverUrlForEdition(edition, targetSize)
        val isLocalEditionsService = !isInternetConnectionAvailableProvider()

        val cancelable = object : Cancelable {
            private var disposable: Disposable? = null
            var didCancel: Boolean = false
                private set

            override fun cancel() {
                disposable?.dispose()
                disposable = null
                didCancel = true
            }

            fun getCover(edition: Edition, url: URL, local: Boolean) {
                // No bounding box is passed on here; the size only shapes the download URL built
                // above.
                val single = coverProvider.getCoverBytes(
                    edition.id,
                    url,
                    local
                ).observeOn(UiScheduler.scheduler)

                // Uses the same mapping as the bitmap request: errors become NO_CACHED_COVER, and
                // CANCELED replaces either outcome once cancel() has run.
                disposable =
                    single.subscribeBy(
                        onError = {
                            if (!didCancel) {
                                completion(null, CoverError.NO_CACHED_COVER)
                            } else {
                                completion(null, CoverError.CANCELED)
                            }
                        },
                        onSuccess = {
                            if (!didCancel) {
                                completion.invoke(it, null)
                            } else {
                                completion(null, CoverError.CANCELED)
                            }
                        }
                    )
            }

            override fun isCanceled(): Boolean = didCancel
        }

        cancelable.getCover(edition, url, isLocalEditionsService)

        return cancelable
    }
}
