/*
 * Wraps Cronet requests. Request starts one after arming its timeouts, CancelableCronetRequest
 * records a cancel before passing it on, and a completion listener hears of a finished download.
 */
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
        // Timeouts are armed before start, so the clock covers the request from its first step.
        timeoutHandler.enableTimeouts(urlRequest)
        urlRequest.start()
    }
}

class CancelableCronetRequest(private val urlRequest: UrlRequest) : fi.selbenix.common.interfaces.Cancelable {
    private var canceled = false

    override fun cancel() {
        canceled = true
        urlRequest.cancel()
    }

    override fun isCanceled(): Boolean = canceled
}

interface CronetRequestCompletionListener {
    fun onDownloadCompleted(download: URLDownload)
}
