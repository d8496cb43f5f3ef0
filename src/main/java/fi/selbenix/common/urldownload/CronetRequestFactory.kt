/*
 * Builds a Cronet request for a URLDownload and pairs it with a fresh timeout handler in the
 * returned Request. The request is given the download's method, its headers, a Range header for
 * resuming an existing destination file, and an upload body when there is one. The callback
 * receives the retry handler, the timeout handler and the completion listener. Callers must call
 * start() on the result themselves.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.utils.getCaseInsensitive

import java.io.IOException
import java.util.concurrent.Executor

import org.chromium.net.CronetEngine
import org.chromium.net.UrlRequest
import org.chromium.net.apihelpers.UploadDataProviders

class CronetRequestFactory(
    private val engine: CronetEngine,
    private val requestExecutor: Executor,
    private val listener: CronetRequestCompletionListener
) {
    /**
     * A null handler creates a new retry handler, so its retry count starts at zero; retries pass
     * their own handler back in. A non-null url replaces download.url, as for a redirect location.
     */
    @JvmOverloads
    fun request(
        download: URLDownload,
        handler: CronetRetryHandler? = null,
        skipLastByte: Boolean = false,
        url: String? = null,
    ): Request {
        // A new timeout handler per attempt; its constructor clears download.didTimeout.
        val timeoutHandler = CronetRequestTimeoutHandler(download)
        val urlRequest = cronetRequest(download, handler, timeoutHandler, skipLastByte, url)
        return Request(download, urlRequest, timeoutHandler)
    }

    private fun cronetRequest(
        download: URLDownload,
        handler: CronetRetryHandler?,
        timeoutHandler: CronetRequestTimeoutHandler,
        skipLastByte: Boolean,
        url: String?
    ): UrlRequest {
        // A null callback throws IOException here, before anything is built or stored on the
        // download.
        val urlRequest = engine.newUrlRequestBuilder(
            url ?: download.url.toString(),
            CronetRequestCallback.callback(
                download,
                handler ?: CronetRetryHandler(download, this),
                timeoutHandler,
                listener
            ) ?: throw IOException("Could not create parent directory for ${download.destinationFile}"),
            requestExecutor
        ).apply {
            setHttpMethod(download.requestMethodString())

            val requestHeaders = download.requestHeaders
            if (requestHeaders != null) {
                for (key in requestHeaders.keys) {
                    // Entries with null values are skipped; both key and value go through lossy
                    // ASCII conversion.
                    val valueDecoded: String? = requestHeaders[key]
                    if (valueDecoded != null) {
                        addHeader(
                            HeaderUtils.lossyConvertToAscii(key),
                            HeaderUtils.lossyConvertToAscii(valueDecoded)
                        )
                    }
                }
            }

            val destinationFile = download.destinationFile
            if (destinationFile != null) {
                // Resume only when the file exists and the download allows it: a 1000-byte file
                // sends "bytes=1000-", or "bytes=999-" with skipLastByte, and the same start value
                // is recorded on the download.
                if (destinationFile.exists() && download.canTryResume()) {
                    var existingFileSize = destinationFile.length()
                    // An empty existing file sends no Range header and is fetched from the start.
                    if (existingFileSize > 0) {
                        if (skipLastByte) {
                            existingFileSize--
                        }
                        download.setRangeBeginValue(existingFileSize)
                        addHeader("Range", "bytes=$existingFileSize-")
                    }
                }
            }

            val bytesToUpload = download.bytesToUpload
            if (bytesToUpload != null) {
                // A caller's Content-Type header, in any letter case, is kept; otherwise
                // download.contentType is used, falling back to application/octet-stream.
                if (download.requestHeaders?.getCaseInsensitive("content-type") == null) {
                    val contentType = download.contentType
                    if (contentType != null) {
                        addHeader("Content-Type", contentType)
                    } else {
                        addHeader("Content-Type", "application/octet-stream")
                    }
                }

                val uploadDataProvider = UploadDataProviders.create(bytesToUpload)
                setUploadDataProvider(uploadDataProvider, requestExecutor)
            }
        }.build()

        // Stored on the download so the attempt can be cancelled; each new attempt replaces the
        // previous one.
        download.networkRequest = CancelableCronetRequest(urlRequest)

        return urlRequest
    }
}
