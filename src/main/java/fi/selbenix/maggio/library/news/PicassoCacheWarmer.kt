/*
 * Prefetches images into Picasso's cache in the background at low priority, skipping URLs it has
 * already requested. precacheImages filters the list against seenURLs on the CPU executor. Once
 * the Picasso Single succeeds, it fetches each remaining URL and records it as seen.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.util.PicassoHolder
import io.reactivex.Single
import java.net.URL
import java.util.concurrent.Executor

internal object PicassoCacheWarmer {
    private val picasso: Single<Picasso> = PicassoHolder.picasso

    private val executor: Executor = ExecutorPool.cpuExecutor

    internal var seenURLs: MutableSet<URL> = mutableSetOf()

    fun precacheImages(urls: List<URL>) {
        executor.execute {
            val newEntries = ArrayList<URL>()
            for (url in urls) {
                if (!seenURLs.contains(url)) {
                    newEntries.add(url)
                }
            }

            picasso.success { picasso ->
                for (url in newEntries) {
                    // fetch only warms the cache and binds to no view. LOW priority lets visible
                    // loads go first.
                    picasso.load(url.toString()).config(Bitmap.Config.RGB_565)
                        .priority(Picasso.Priority.LOW).fetch()
                    // The URL is marked as seen when its fetch is issued, not when it completes,
                    // so a later call will not request it again either way.
                    seenURLs.add(url)
                }
            }
        }
    }
}
