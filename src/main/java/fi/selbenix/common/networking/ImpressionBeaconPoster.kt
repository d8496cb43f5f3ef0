/*
 * Fires impression beacons by calling one injected function per URL, in list order. The factory
 * supplies a function that queues a download of each URL, and the queue decides when it runs.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * Posts to beacons.
 */
public class ImpressionBeaconPoster internal constructor(private val callBeacon: (URL) -> Unit) {

    public fun postToBeacons(urls: List<URL>) {
        urls.forEach { callBeacon(it) }
    }

    public companion object {
        public fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster {
            return ImpressionBeaconPoster { url: URL ->
                val download = URLDownload(url, null)
                // The listener ignores the outcome, so a failed beacon is neither retried nor
                // reported to the caller.
                download.setListener(
                    object : URLDownload.Listener() {
                        override fun onCompletion(
                            download: URLDownload,
                            completed: Boolean,
                            error: Exception?
                        ) {
                        }
                    }
                )
                queue.queueDownload(download)
            }
        }
    }
}
