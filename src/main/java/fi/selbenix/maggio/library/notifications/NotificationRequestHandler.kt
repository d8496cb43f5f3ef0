/*
 * Sends push token register and deregister requests as JSON POSTs through a download queue,
 * deferring them while no push notification config is available. Each request goes through
 * sendRequest, which either queues it on the main thread or parks it in deferredRequests until
 * sendDeferredRequests is called. configure must run before the first queued download executes.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.Provider

import java.net.URL
import java.nio.charset.Charset

import org.json.JSONObject

object NotificationRequestHandler {
    /**
     * Plain list touched from callers' threads without locking, and cleared when its requests are sent.
     */
    private val deferredRequests = ArrayList<Request>()
    /**
     * Set by configure. It is read only inside the main-thread block posted by queueDownload, so
     * an unset queue fails there rather than at the call site.
     */
    private lateinit var downloadQueue: IUrlDownloadQueue
    /**
     * Fetched once, when the object is first initialized.
     */
    private val pushNotificationConfigProvider: PushNotificationConfigProvider = Provider.static.pushNotificationConfigProvider

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests.add(request)
    }

    private fun getRequestUrl(type: RequestType): URL? {
        val pushNotificationConfig = pushNotificationConfigProvider.getPushNotificationConfig() ?: return null
        return when (type) {
            // Both request types post to the same registrationUrl, so only the JSON body tells
            // them apart.
            RequestType.REGISTER -> pushNotificationConfig.registrationUrl
            RequestType.DEREGISTER -> pushNotificationConfig.registrationUrl
        }
    }

    private fun queueDownload(request: Request, url: URL) {
        Log.debug("Queueing request: $request")
        // The download is built and queued on the main looper, whatever thread the caller is on.
        Handler(Looper.getMainLooper()).post {
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            download.setRequestMethod(URLDownload.RequestMethod.POST)
            download.setContentType("application/json")
            // The JSON body is serialized with toString and encoded as UTF-8.
            download.setBytesToUpload(request.body.toString().toByteArray(Charset.forName("UTF-8")))
            download.setListener(RequestDownloadListener(request))
            downloadQueue.queueDownload(download)
        }
    }

    private fun sendRequest(request: Request) {
        val url = getRequestUrl(request.requestType)
        if (url != null) {
            queueDownload(request, url)
        } else {
            deferRequestUntilUserProfileUpdate(request)
        }
    }

    fun configure(downloadQueue: IUrlDownloadQueue) {
        this.downloadQueue = downloadQueue
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun registerToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.REGISTER, body))
    }

    /**
     * The list is copied and cleared first, then each deferred request goes through sendRequest
     * again, so one still lacking a URL is deferred anew for a later call.
     */
    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size <= 0) {
            return
        }

        Log.debug("Sending deferred requests.")

        val requests = ArrayList(deferredRequests)
        deferredRequests.clear()
        for (deferredRequest in requests) {
            sendRequest(deferredRequest)
        }
    }

    /**
     * As a data class, its toString lists the type and body, which the debug and warning logs
     * print.
     */
    data class Request constructor(val requestType: RequestType, val body: JSONObject)
}

/**
 * Logs how a registration request ended; the registerer does not retry failed requests.
 */
internal class RequestDownloadListener(private val request: NotificationRequestHandler.Request) : URLDownload.Listener() {
    override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
        // Only a successful download with a 2xx status counts as done; a 304 or a transport
        // failure, for example, is logged as a warning.
        if (success && download.httpStatusCode in 200..299) {
            Log.debug("Push notification request done: $request")
        } else {
            Log.warn("Push notification request failed (${download.httpStatusCode}): $request")
        }
    }
}
