/*
 * Enforces connect, read and whole-call timeouts for one request, using delayed callbacks on
 * main-looper Handlers. enableTimeouts must run first, because until then the handlers are null
 * and posts do nothing. Each response, start-of-reading or read event clears every timer and
 * re-arms the read and call timers, so the call timer restarts on every event. didComplete clears
 * all timers, and a timeout marks the download and cancels the request.
 */
package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed

import org.chromium.net.UrlRequest

class CronetRequestTimeoutHandler(
    private val urlDownload: URLDownload
) {
    private var connectTimeoutHandler: Handler? = null
    private var readTimeoutHandler: Handler? = null
    private var callTimeoutHandler: Handler? = null

    private val connectTimeout: Long
        get() = urlDownload.connectTimeout

    private val readTimeout: Long
        get() = urlDownload.readTimeout

    private val callTimeout: Long
        get() = urlDownload.callTimeout

    private var request: UrlRequest? = null

    init {
        urlDownload.didTimeout = false
    }

    fun didComplete() {
        clearTimeouts()
    }

    fun didRead() {
        didReceiveData()
    }

    fun didStartReading() {
        didReceiveData()
    }

    fun didReceiveResponse() {
        didReceiveData()
    }

    fun enableTimeouts(request: UrlRequest) {
        this.request = request
        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        callTimeoutHandler = Handler(Looper.getMainLooper())

        // Only connect and call timers are armed here; the read timer first starts on a data
        // event.
        connectTimeoutHandler?.postDelayed(connectTimeout) {
            timeout()
        }

        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    private fun clearTimeouts() {
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    private fun didReceiveData() {
        // Clearing first also drops the connect timer once any data arrives.
        clearTimeouts()

        readTimeoutHandler?.postDelayed(readTimeout) {
            timeout()
        }

        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    private fun timeout() {
        Log.debug { "Request timed out." }

        clearTimeouts()

        // With the handlers nulled, later data events post nothing, so no timer can fire again.
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null

        urlDownload.didTimeout = true

        // The request is dropped after cancelling, so a second timeout call cancels nothing.
        request?.cancel()
        request = null
    }
}
