/*
 * Builds two Picasso instances, a general one and a photo-gallery one that downloads through its
 * own CronetEngine. It publishes them, together with the general instance's memory cache, through
 * SingleSubjects. configure creates the downloaders on the io scheduler, then builds Picasso on
 * the UI scheduler and completes the subjects. Callers who subscribe before configure runs just
 * wait. A SingleSubject keeps only its first value, so calling configure again does not replace
 * instances that were already published.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import org.chromium.net.CronetEngine

object PicassoHolder {
    private val _picasso = SingleSubject.create<Picasso>()
    private val _photoGalleryPicasso = SingleSubject.create<Picasso>()
    private val _lruCache = SingleSubject.create<LruCache>()

    val picasso: Single<Picasso>
        get() {
            // The subjects are created once when the object initializes, so each getter returns
            // the same Single every time.
            synchronized(this) {
                return _picasso
            }
        }

    val photoGalleryPicasso: Single<Picasso>
        get() {
            synchronized(this) {
                return _photoGalleryPicasso
            }
        }

    val lruCache: Single<LruCache>
        get() {
            synchronized(this) {
                return _lruCache
            }
        }

    fun configure(context: Context, photoGalleryCronetEngine: CronetEngine) {
        val networkStateProvider = NetworkStateProvider(context)

        val downloaders = Single
            .fromCallable {
                val downloader = PicassoCronetDownloader.create(context, networkStateProvider)
                val photoGalleryDownloader = PicassoCronetDownloader.create(
                    networkStateProvider,
                    photoGalleryCronetEngine,
                )
                Pair(downloader, photoGalleryDownloader)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(UiScheduler.scheduler)
        downloaders.map { parameters ->
            val lruCache = LruCache(10 * 1024 * 1024)
            // lruCache is completed before the Picasso instances are built, so its subscribers are
            // notified first.
            _lruCache.onSuccess(lruCache)
            // The photo-gallery instance gets a separate 15 MB cache, which is not exposed.
            Pair(
                Picasso.Builder(context).downloader(parameters.first).memoryCache(lruCache).build(),
                Picasso.Builder(context).downloader(parameters.second).memoryCache(LruCache(15 * 1024 * 1024)).build(),
            )
        }.subscribeBy { pair ->
            _picasso.onSuccess(pair.first)
            _photoGalleryPicasso.onSuccess(pair.second)
        }
    }
}
