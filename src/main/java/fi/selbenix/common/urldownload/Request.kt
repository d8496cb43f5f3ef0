package fi.selbenix.common.urldownload

import org.chromium.net.UrlRequest

/**
 * A built Cronet request of a download, started together with its timeouts.
 */
class Request(
    val download: URLDownload,
    private val urlRequest: UrlRequest,
    private val timeoutHandler: CronetRequestTimeoutHandler,
) {
    fun start() {
        timeoutHandler.enableTimeouts(urlRequest)
        urlRequest.start()
    }
}

class CancelableCronetRequest(private val urlRequest: UrlRequest) : fi.selbenix.common.interfaces.Cancelable {
    override fun cancel() {
        urlRequest.cancel()
    }
}

interface CronetRequestCompletionListener {
    fun onDownloadCompleted(download: URLDownload)
}
