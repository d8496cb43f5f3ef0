/*
 * Fetches the app config from the service endpoint and, when new config arrives, downloads its
 * asset pack before storing the config. The request carries app, client, build and device
 * identifiers as query parameters, plus the stored ETag when one exists. A 200 response with a
 * body is parsed and handed to the asset pack downloader, a 304 counts as success, and every other
 * outcome reports failure along with the HTTP status.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import android.net.Uri
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AppConfigUpdater(
    private val context: Context,
    private val appId: String,
    private val userProfile: UserProfile,
    private val serviceEndpoint: String,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val assetPackDownloader: AssetPackDownloader,
) {
    data class Result(
        val success: Boolean,
        val httpStatusCode: Int,
    )

    /**
     * Returns the outcome and the raw status code; httpStatusCode stays 0 when the request threw
     * before any response arrived.
     */
    suspend fun updateAppConfigAndAssetPack(): Result {
        var success = false
        var httpStatusCode = 0

        val appId = this.appId
        val buildVersion = Librarian.getBuildVersion(context)
        val clientVersion = Librarian.getClientVersion(context)
        val deviceType = context.resources.getString(R.string.device_type)
        Log.debug("appId: $appId, buildVersion: $buildVersion, clientVersion: $clientVersion, deviceType: $deviceType")

        /**
         * Each identifier goes in as its own query parameter, so a value such as "1.2 beta" is
         * percent-encoded by the Uri builder rather than breaking the URL.
         */
        val appConfigUri = Uri.parse(serviceEndpoint)
            .buildUpon()
            .appendQueryParameter("bundle_identifier", appId)
            .appendQueryParameter("client_version", clientVersion)
            .appendQueryParameter("build_version", buildVersion)
            .appendQueryParameter("device_type", deviceType)
            .build()

        val appConfigUrl = URL(appConfigUri.toString())
        var result: URLDownloadMemoryResponse? = null

        try {
            // Conditional request: the server answers 304 when the stored config is still current
            val headers = userProfile.getAppConfigETag()?.let { mapOf("If-None-Match" to it) }
            val request = URLDownloadRequest(appConfigUrl, headers = headers, timeoutInMilliseconds = 15000)
            result = urlAsyncFactory.makeMemory(request)
        } catch (e: Throwable) {
            // A network or timeout failure is only logged; result stays null and the method
            // returns Result(false, 0).
            Log.warn(e)
        }

        if (result != null) {
            httpStatusCode = result.statusCode
            // A 200 with an empty body matches neither this branch nor the 304 branch, so it is
            // logged as unexpected and reported as a failure.
            if (result.statusCode == HttpURLConnection.HTTP_OK && result.bytes.isNotEmpty()) {
                val responseData = String(result.bytes)
                val eTag = result.responseHeader("ETag")
                // setAppConfig runs outside the try block, so an exception thrown while
                // downloading the asset pack propagates to the caller.
                success = setAppConfig(responseData, eTag)
            } else if (result.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.info("appconfig not modified")
                success = true
            } else {
                Log.warn("unexpected status code from appconfig: ${result.statusCode}")
            }
        }

        return Result(success, httpStatusCode)
    }

    /**
     * Must run on the main thread. A blank or non-JSON body returns true without storing anything.
     */
    private suspend fun setAppConfig(responseAsString: String, eTag: String?): Boolean {
        Assertions.assertMainThread()

        if (responseAsString.isBlank()) {
            return true
        }

        val parsedConfig = try {
            JSONObject(responseAsString)
        } catch (e: Throwable) {
            Log.warn(e)
            return true
        }

        val maybeAssetPackManifestUrl = parsedConfig.optStringOrNull("asset_pack_manifest_url")
        // The manifest URL may be null when the key is absent; the downloader receives it either
        // way.
        val success = assetPackDownloader.downloadAssetPack(context, maybeAssetPackManifestUrl).valueOrThrow()
        // The config and ETag are saved only after the asset pack succeeds, so a failed download
        // leaves the old ETag in place and the next request fetches the full config again.
        if (success) {
            userProfile.setAppConfig(responseAsString, eTag)
        }

        return success
    }
}
