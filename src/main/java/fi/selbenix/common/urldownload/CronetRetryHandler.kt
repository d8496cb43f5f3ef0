/*
 * Decides whether a failed or redirected download gets another attempt and returns it as a closure
 * for the caller to run, or null for none. Each new request is created with this handler, so
 * retryCount carries across attempts. Delayed retries back off by sleeping inside the closure.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log

import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

class CronetRetryHandler(
    private val download: URLDownload,
    private val requestFactory: CronetRequestFactory
) {
    private var retryCount: Int = 0
    /**
     * A negative download setting means 3; zero allows no retries.
     */
    private val maxRetryCount: Int =
        if (download.maxRetryCount >= 0) download.maxRetryCount else 3

    /**
     * Returns null without a location or without Set-Cookie headers. Otherwise the cookies are
     * joined with ";" into a Cookie request header and the location is requested again, without
     * counting as a retry.
     */
    fun cookieRedirectRequest(info: UrlResponseInfo?, location: String?): (() -> Unit)? {
        if (location == null) return null

        val cookies = info?.allHeaders?.get("Set-Cookie")?.joinToString(";")
            ?: return null

        download.setRequestHeader("Cookie", cookies)
        return {
            requestFactory.request(download, this, url = location).start()
        }
    }

    // A single byte on disk after a retry that skipped the last byte means the file is already complete.
    fun isFullFileOnDisk(length: Long): Boolean {
        return download.checkForFullFileInNextRetry() && length == 1L
    }

    fun retryRequest(exception: CronetException?): (() -> Unit)? {
        if (retryCount < maxRetryCount) {
            retryCount += 1

            // Re-requests with the last byte skipped, so a complete file yields a one-byte
            // response that isFullFileOnDisk recognizes.
            if (exception is UnsatisfiableRangeException && download.checkForFullFileInNextRetry()) {
                Log.debug { "Checking if file already exists on disk in full" }
                return {
                    requestFactory.request(download, this, skipLastByte = true).start()
                }
            } else if (exception is NetworkException) {
                Log.debug { "Retrying immediately" }
                // Immediately retryable errors skip the delay. Hostname and offline errors return
                // null even with retries left. Other network errors fall through to the delayed
                // retry.
                if (exception.immediatelyRetryable()) {
                    return {
                        requestFactory.request(download, this).start()
                    }
                } else if (exception.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED ||
                    exception.errorCode == NetworkException.ERROR_INTERNET_DISCONNECTED) {
                    // No retry when the host can't be resolved or the device is offline
                    return null
                }
            }

            return {
                // Delay grows by two seconds: retries 1, 2 and 3 wait 1, 3 and 5 seconds.
                val seconds = retryCount * 2L - 1L
                Log.debug { "Retrying after $seconds seconds." }
                try {
                    // Blocks whichever thread runs the closure; if the sleep throws, the error is
                    // logged and the request still proceeds.
                    Thread.sleep(seconds * 1000)
                } catch (error: Throwable) {
                    Log.warn(error)
                }
                requestFactory.request(download, this).start()
            }
        } else {
            // No attempts left once retryCount reaches maxRetryCount.
            return null
        }
    }
}
