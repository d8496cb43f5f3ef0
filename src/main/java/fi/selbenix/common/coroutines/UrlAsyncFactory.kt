/*
 * Turns a callback-based queued download into a suspending call that returns the whole response
 * held in memory. makeMemory builds a URLDownload from the request fields, attaches a listener
 * that resumes the coroutine, hooks cancellation, and only then queues the download.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class UrlAsyncFactory(
    private val queue: IUrlDownloadQueue
): UrlAsyncFactoryInterface {
    /**
     * The URL constructor throws on a malformed string before anything is queued.
     */
    override suspend fun makeMemory(url: String): URLDownloadMemoryResponse = makeMemory(URLDownloadRequest(URL(url)))

    override suspend fun makeMemory(urlDownloadRequest: URLDownloadRequest): URLDownloadMemoryResponse = suspendCancellableCoroutine { continuation ->
        val download: URLDownload = queue.urlDownloadFactory.downloadToMemory(urlDownloadRequest.url).apply {
            setRequestMethod(urlDownloadRequest.method)

            // Request fields that are null are skipped, so the download keeps its own settings for
            // them.
            urlDownloadRequest.headers?.entries?.forEach { setRequestHeader(it.key, it.value) }
            urlDownloadRequest.contentType?.let { setContentType(it) }
            urlDownloadRequest.bytesToUpload?.let { setBytesToUpload(it) }
            urlDownloadRequest.timeoutInMilliseconds?.let { setCallTimeout(it) }

            setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    // A cancelled coroutine has already ended, so a late completion is ignored.
                    if (continuation.isCancelled) return
                    if (success) {
                        continuation.resume(URLDownloadMemoryResponse.make(download))
                    } else {
                        // Only the cause's message is kept, and the cause is not attached.
                        val error = Exception("Download failed: ${urlDownloadRequest.url} - ${e?.localizedMessage}")
                        continuation.resumeWithException(error)
                    }
                }
            })
        }

        // This is registered before queuing, so a cancel that comes later also stops the download.
        continuation.invokeOnCancellation { download.cancel() }
        queue.queueDownload(download)
    }
}
