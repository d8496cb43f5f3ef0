package fi.selbenix.maggio.library.news

import java.io.InputStream

/**
 * The outcome of fetching an article's HTML or one of its assets.
 */
sealed class NewsNetworkingResult {
    class Ok(inputStream: InputStream, mimetype: String) : NewsNetworkingResult() {
        val content: InputStream = inputStream
        val mimeType: String = mimetype
    }

    /**
     * HttpError carries the response status; DownloadError carries the exception that stopped the
     * download.
     */
    data class HttpError(val status: Int) : NewsNetworkingResult()
    data class DownloadError(val error: Exception) : NewsNetworkingResult()
    object ContentError : NewsNetworkingResult()
}
