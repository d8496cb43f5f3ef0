/*
 * Runs a conditional download. It sends the etag the delegate holds as If-None-Match, queues the
 * download, and on completion sorts the HTTP outcome into a Result. It saves the new etag on
 * success and reports the result to the delegate. The delegate both supplies and stores the etag,
 * so the value carries over between calls, and a flag keeps one download in flight per instance.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.HttpURLConnection

/**
 * Class for downloading content using the Etag and If-None-Match headers
 */
public class EtagDownload(
    private val download: URLDownload,
    private val downloadQueue: IUrlDownloadQueue
) {
    /**
     * Set from download() until the completion callback; calls made in between return at once, and
     * their delegate is never notified.
     */
    private var isDownloading = false

    public interface Delegate {
        /** The etag from the latest successful download. */
        public var etag: String?

        /**
         * Called when the download is fully completed.
         */
        public fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result)
    }

    /**
     * Result of the download
     */
    public enum class Result {
        SUCCESS,
        NOT_MODIFIED,
        FAILED
    }

    public fun download(delegate: Delegate) {
        if (isDownloading) {
            return
        }
        isDownloading = true
        val etag = delegate.etag
        // Sends the etag from the last success so the server can answer 304 Not Modified when the
        // content is unchanged.
        download.setRequestHeader("If-None-Match", etag)
        download.setCanTryResume(false)
        download.setListener(
            object : URLDownload.Listener() {
                override fun onCompletion(
                    download: URLDownload,
                    completed: Boolean,
                    error: Exception?
                ) {
                    // Cleared before the delegate is notified, so onDownloadCompleted may start
                    // another download right away.
                    isDownloading = false

                    val result = result(download, completed)

                    if (result == EtagDownload.Result.SUCCESS) {
                        // Only a full success replaces the stored etag; NOT_MODIFIED keeps the
                        // previous one.
                        delegate.etag = download.etag
                    }

                    if (result == EtagDownload.Result.FAILED) {
                        // When no exception was passed, a new one records the status code so the
                        // failure is still logged.
                        Log.error(error ?: Exception("Unknown error in download. HTTP status code: ${download.httpStatusCode}"))
                    }

                    delegate.onDownloadCompleted(download, result)
                }
            }
        )
        downloadQueue.queueDownload(download)
    }

    public companion object {
        /**
         * For example, completed with 206 gives SUCCESS, 304 gives NOT_MODIFIED whatever completed
         * is, and 200 not completed, or 404, gives FAILED.
         */
        public fun result(download: URLDownload, completed: Boolean): Result {
            val isOk = download.httpStatusCode == HttpURLConnection.HTTP_OK
            val isPartial = download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL
            val isNotModified = download.httpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED
            return if (completed && (isOk || isPartial)) {
                Result.SUCCESS
            }
            else if (isNotModified) {
                Result.NOT_MODIFIED
            }
            else {
                Result.FAILED
            }
        }
    }
}
