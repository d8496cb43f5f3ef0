/*
 * Refreshes the user's authorization token. refresh builds a POST request to the token endpoint
 * with the identifier in the query, sends the current authorization as a header and queues it on
 * the download queue. The result arrives later through the download listener, which reports true
 * only when the status is 200 or 206 and the body's JSON contains "refreshed_token". That token is
 * then stored with setTokenAuthorization. Every failure path in refresh ends in completion(false).
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import org.json.JSONException
import org.json.JSONObject

class AuthorizationTokenRefresher(
    private val downloadQueue: IUrlDownloadQueue,
    private val userProfile: UserProfile,
    private val authorizationIdentifierProvider: () -> String
) {

    /**
     * Returns null when the JSON is null or has no "refreshed_token"; the JSONException is
     * swallowed.
     */
    private fun getAuthToken(responseJSON: JSONObject?): String? {
        var refreshedToken: String? = null
        if (responseJSON != null) {
            try {
                refreshedToken = responseJSON.getString("refreshed_token")
            } catch (e: JSONException) {
            }

        }
        return refreshedToken
    }

    /**
     * Returns null for null or unparsable text.
     */
    private fun getJSONResponse(jsonAsString: String?): JSONObject? {
        var responseJSON: JSONObject? = null
        if (jsonAsString != null) {
            try {
                responseJSON = JSONObject(jsonAsString)
            } catch (e: JSONException) {
            }

        }

        return responseJSON
    }

    fun refresh(completion: (Boolean) -> Unit) {
        val url: URL
        // An exception from the identifier provider or from building the URL ends with
        // completion(false) before anything is queued.
        try {
            val identifier = authorizationIdentifierProvider()
            url = URL("https://appdata.publisher.example/auth/v1/refreshtoken?identifier=$identifier")

        } catch (exception: Exception) {
            Log.error(exception)
            completion(false)
            return
        }

        val refreshingAuthTokenDownload = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        refreshingAuthTokenDownload.requestMethod = URLDownload.RequestMethod.POST

        val authorization = userProfile.authorization
        // Without an existing authorization there is nothing to refresh, so the download is
        // dropped without being queued.
        if (authorization != null) {
            refreshingAuthTokenDownload.setRequestHeader("Authorization", userProfile.authorization)
        } else {
            Log.error("There is no authorization to be refreshed")
            completion(false)
            return
        }

        refreshingAuthTokenDownload.setListener(object : URLDownload.Listener() { override fun onCompletion(download: URLDownload, succeeded: Boolean, exception: Exception?) {
            val downloadedData: ByteArray
            if (succeeded &&
                (download.httpStatusCode == HttpURLConnection.HTTP_OK
                        || download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL)
            ) {
                // A missing body becomes an empty array; the resulting empty string fails JSON
                // parsing, which leads to completion(false).
                downloadedData = download.downloadedBytes ?: ByteArray(0)
                val charset = Charset.forName(StandardCharsets.UTF_8.name())
                val jsonAsString = String(downloadedData, charset)
                val responseJSON = getJSONResponse(jsonAsString)
                val authToken = getAuthToken(responseJSON)
                if (authToken != null) {
                    userProfile.setTokenAuthorization(authToken)
                    completion(true)
                } else {
                    completion(false)
                }
            } else {
                completion(false)
            }
        } })

        downloadQueue.queueDownload(refreshingAuthTokenDownload)
    }


}
