/*
 * Captures the body, status and headers of a finished URLDownload as one value, and defines the
 * error that carries the URL of a failed download.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.getCaseInsensitive

class URLDownloadMemoryResponse(
    val bytes: ByteArray,
    val statusCode: Int,
    val headers: Map<String, String>,
) {
    /** The value of a response header, its name matched in any letter case. */
    fun responseHeader(name: String): String? = headers.getCaseInsensitive(name)

    companion object {
        // A download with no body yields an empty array, never null.
        fun make(download: URLDownload): URLDownloadMemoryResponse =
            URLDownloadMemoryResponse(download.downloadedBytes ?: ByteArray(0), download.httpStatusCode, download.responseHeaders)
    }
}

class DownloadError(val url: java.net.URL, cause: Throwable) : Exception("Download failed: $url", cause)
