/*
 * Receives Cronet's callbacks for one URLDownload and streams the response body into the
 * destination file, or into memory when no file is set. onResponseStarted records status and
 * headers, then either cancels with a stored CancelReason or opens the output and starts the read
 * loop that onReadCompleted continues with the same buffer. onCanceled turns that stored reason
 * into a failure or a reported success, while onFailed may hand the request to the retry handler
 * instead. Every terminal callback closes the output first and reports to the completion listener
 * only when the download was not canceled by its owner.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive

import io.sentry.instrumentation.file.SentryFileOutputStream

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel

import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

internal class CronetRequestCallback private constructor(
    private val download: URLDownload,
    private val retryHandler: CronetRetryHandler,
    private val timeoutHandler: CronetRequestTimeoutHandler,
    private var listener: CronetRequestCompletionListener)
  : UrlRequest.Callback()
{
  private var receivedBytes: Long = 0
  /**
   * Taken from Content-Length; stays 0 when the header is missing.
   */
  private var contentLength: Long = 0
  private var receiveChannel: WritableByteChannel? = null
  private var outputStream: OutputStream? = null
  /**
   * Set just before this callback cancels the request, so onCanceled can tell its own cancels
   * apart from other ones.
   */
  private var cancelReason: CancelReason? = null

  enum class CancelReason
  {
    UNSATISFIABLE_RANGE, FULL_FILE_ON_DISK, SKIP_BODY_DOWNLOAD
  }

  /**
   * In-memory bodies are copied into downloadedBytes here; file streams are flushed and closed,
   * and any other stream, or null, is left untouched.
   */
  private fun closeOutputStream(os: OutputStream?)
  {
    if (os is ByteArrayOutputStream)
    {
      download.downloadedBytes = os.toByteArray()
      os.close()
    }
    else if (os is FileOutputStream)
    {
      os.flush()
      os.close()
    }
  }

  private fun prepareDownload()
  {
    // When resuming is possible the file is opened for appending, so new bytes follow the part
    // already on disk.
    outputStream = download.destinationFile?.let { file ->
      val append = download.canTryResume()
      SentryFileOutputStream.Factory.create(FileOutputStream(file, append), file, append)
    } ?: ByteArrayOutputStream()
    receiveChannel = Channels.newChannel(outputStream)
  }

  private fun shouldDownloadBody(): Boolean =
      download.responseInterceptor.shouldDownloadBody(
          download.httpStatusCode, download.requestMethod, download.responseHeaders)

  override fun onCanceled(request: UrlRequest?, info: UrlResponseInfo?)
  {
    timeoutHandler.didComplete()
    closeOutputStream(outputStream)

    // A cancel by the download's owner ends here with no listener call.
    if (download.isCanceled) return

    val reason = cancelReason
    if (reason == null)
    {
      // Not canceled by this callback; only a timeout is reported as a failure

      if (download.didTimeout()) onFailed(request, info, TimeoutException())
      return
    }
    when (reason)
    {
      CronetRequestCallback.CancelReason.UNSATISFIABLE_RANGE ->
      {
        Log.debug { "Failing request due to unsatisfiable range." }
        // The flag is set before onFailed so that a retry started from there already sees it.
        download.checkForFullFileInNextRetry = true
        onFailed(request, info, UnsatisfiableRangeException())
      }
      CronetRequestCallback.CancelReason.FULL_FILE_ON_DISK ->
      {
        // Fake completion, since we already have the file on disk
        download.onProgressUpdate(contentLength, contentLength)
        onSucceeded(request, info)
      }
      CronetRequestCallback.CancelReason.SKIP_BODY_DOWNLOAD -> onSucceeded(request, info)
    }
  }

  override fun onFailed(request: UrlRequest?, info: UrlResponseInfo?, e: CronetException?)
  {
    timeoutHandler.didComplete()
    closeOutputStream(outputStream)

    if (download.isCanceled) return

    // Retry the request, if appropriate
    retryHandler.retryRequest(e)?.let { retry ->
      retry()
      // A returned retry takes the place of the completion report; the listener hears of a failure
      // only when no retry is offered.
      return
    }

    Log.debug { "Download failed for URL: ${download.url}" }
    download.notifyListenerOnDownloadComplete(false, e)
    listener.onDownloadCompleted(download)
  }

  override fun onReadCompleted(request: UrlRequest?, info: UrlResponseInfo?, byteBuffer: ByteBuffer?)
  {
    // The timeout handler is told of every read first, even one that then ends in a cancel.
    timeoutHandler.didRead()

    if (download.isCanceled)
    {
      request?.cancel()
      return
    }

    (byteBuffer as Buffer?)?.flip()

    // After flip, the buffer's readable range is exactly the bytes Cronet just filled, so only
    // those are written.
    try
    {
      receiveChannel?.write(byteBuffer)
    }
    catch (e: IOException)
    {
      Log.error(e)
      // Write errors are logged and rethrown to Cronet rather than handled here.
      throw e
    }

    // The position now counts the bytes the write took, e.g. 4096 bytes written moves the total
    // from 8192 to 12288.
    receivedBytes += byteBuffer?.position() ?: 0

    download.onProgressUpdate(receivedBytes, contentLength)

    (byteBuffer as Buffer?)?.clear()
    // Clearing and passing the same buffer back requests the next chunk, keeping the loop going
    // until Cronet ends the request.
    request?.read(byteBuffer)
  }

  override fun onRedirectReceived(request: UrlRequest?, info: UrlResponseInfo?, newLocationUrl: String?)
  {
    timeoutHandler.didReceiveResponse()

    if (download.isCanceled)
    {
      request?.cancel()
      return
    }

    Log.verbose { "Redirect: ${download.url} -> $newLocationUrl" }

    val previousUrl = info?.url
    // When either URL is missing the check gives null, so the redirect is not blocked.
    val allowRedirect = if (previousUrl == null || newLocationUrl == null) null else
      shouldAllowRedirect(URL(previousUrl), newLocationUrl)
    if (allowRedirect == false)
    {
      throw IOException("HTTP scheme changed, not allowing redirect")
    }

    // When the retry handler returns an action, the request is canceled with cancelReason still
    // null, so onCanceled reports nothing unless the download timed out, and the action runs
    // instead.
    retryHandler.cookieRedirectRequest(info, newLocationUrl)?.let { retry ->
      request?.cancel()
      retry()
      return
    }

    request?.followRedirect()
  }

  override fun onResponseStarted(request: UrlRequest?, info: UrlResponseInfo?)
  {
    timeoutHandler.didReceiveResponse()

    if (download.isCanceled)
    {
      request?.cancel()
      return
    }

    Log.verbose { "${download.url}: $info" }

    // Status, headers and ETag are stored on the download before the listener hears of the
    // response, so it can read them.
    info?.allHeaders?.let { download.responseHeaders = HeaderUtils.getFlattenedHeaderFields(it) }
    info?.let { download.httpStatusCode = it.httpStatusCode }
    info?.allHeaders?.getCaseInsensitive("ETag")?.let { download.etag = it.firstOrNull() }
    info?.allHeaders?.getCaseInsensitive("Content-Length")?.let {
      // Only the first Content-Length value is used; an empty list gives 0.
      contentLength = it.firstOrNull()?.toLong() ?: 0
    }

    download.expectedContentLength = contentLength

    download.notifyListenerOnReceivedResponse()

    if (info?.httpStatusCode == 416)
    {
      // When we get a HTTP 416
      cancelReason = CancelReason.UNSATISFIABLE_RANGE
      request?.cancel()
      return
    }

    // When the retry handler reports the full file present, the body is skipped and onCanceled
    // turns the cancel into a success.
    if (retryHandler.isFullFileOnDisk(contentLength))
    {
      cancelReason = CancelReason.FULL_FILE_ON_DISK
      request?.cancel()
      return
    }

    // The checks run in order: 416 first, then the file on disk, then the interceptor's choice.
    if (!shouldDownloadBody())
    {
      cancelReason = CancelReason.SKIP_BODY_DOWNLOAD
      request?.cancel()
      return
    }

    // The output must exist before the first read result arrives; one direct buffer of 65536 bytes
    // is reused for every read.
    prepareDownload()
    request?.read(ByteBuffer.allocateDirect(65536))

    // Start from an empty file unless a partial response continues a resumed download
    val os = outputStream
    // For example, a 200 reply to a resume attempt empties the appended file, since the server
    // sent the whole body.
    if (os is FileOutputStream && (!download.canTryResume() || download.httpStatusCode != HttpURLConnection.HTTP_PARTIAL))
    {
      os.channel.truncate(0)
    }

    timeoutHandler.didStartReading()
  }

  override fun onSucceeded(request: UrlRequest?, info: UrlResponseInfo?)
  {
    timeoutHandler.didComplete()
    closeOutputStream(outputStream)

    if (download.isCanceled) return

    Log.debug { "Download completed successfully, URL: ${download.url}, status: ${download.httpStatusCode}" }
    download.notifyListenerOnDownloadComplete(true, null)
    listener.onDownloadCompleted(download)
  }

  /**
   * Relative locations are resolved against the previous URL; http to https passes, while https to
   * http fails and makes onRedirectReceived throw.
   */
  fun shouldAllowRedirect(previousUrl: URL, newLocation: String): Boolean
  {
    val newUrl = URL(previousUrl, newLocation)
    val sameScheme = previousUrl.protocol == newUrl.protocol
    val httpToHttps = previousUrl.protocol == "http" && newUrl.protocol == "https"
    return sameScheme || httpToHttps
  }

  companion object
  {
    // Returns null only when the destination's parent folder is missing and cannot be created;
    // with no destination file, or with the folder present or made, a callback is built.
    fun callback(download: URLDownload,
                 retryHandler: CronetRetryHandler,
                 timeoutHandler: CronetRequestTimeoutHandler,
                 listener: CronetRequestCompletionListener): CronetRequestCallback? =
        download.destinationFile?.let { destinationFile ->
          destinationFile.parentFile?.let { parent ->
            if (!parent.exists() && !parent.mkdirs())
            {
              Log.error { "Could not create parent directory for file at: $parent" }
              return null
            }
          }
        }.run {
          CronetRequestCallback(download, retryHandler, timeoutHandler, listener)
        }
  }
}
