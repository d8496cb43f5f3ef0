/*
 * Builds, but does not send, authenticated requests for a list service rooted at baseUrl. Item
 * requests target baseUrl/listId/itemId, and getAllRequest targets baseUrl itself. Each builder
 * calls headers() while it builds, so a missing or unusable token makes it throw
 * AuthenticationNotFoundException before a request object exists.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.net.Uri
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.Jwt
import java.net.URL
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ListAPI(private val baseUrl: String, private val jsonSerialization: Json, private val jwtProvider: () -> String?) {
    private val uri = Uri.parse(baseUrl)

    private fun headers(): Map<String, String> {
        // A token counts only when the parsed Jwt has a non-null sub; otherwise the method falls
        // through to the throw.
        val jwt = jwtProvider()?.let { Jwt(it) }?.takeIf { it.sub != null }
        if (jwt != null) {
            return mapOf("Authorization" to "Bearer ${jwt.jwt}")
        }
        throw AuthenticationNotFoundException()
    }

    fun addRequest(listId: String, itemId: String, content: Map<String, *>): URLDownloadRequest {
        val url = uri.buildUpon().apply {
            // appendPath encodes each segment, so for a base of /lists with listId a and itemId b
            // the URL is /lists/a/b.
            appendPath(listId)
            appendPath(itemId)
        }.build().toString()

        // Empty content produces a PUT with neither a body nor a content type; otherwise the body
        // is the content nested under "properties" and encoded as JSON.
        val contentType = if (content.isNotEmpty()) ContentType.JSON else null

        return URLDownloadRequest(
            url = URL(url),
            method = URLDownload.RequestMethod.PUT,
            headers = headers(),
            bytesToUpload = mapOf("properties" to content)
                .takeIf { content.isNotEmpty() }
                ?.let { jsonSerialization.encodeToString(it).toByteArray() },
            contentType = contentType
        )
    }

    fun deleteRequest(listId: String, itemId: String): URLDownloadRequest {
        val url = uri.buildUpon().apply {
            appendPath(listId)
            appendPath(itemId)
        }.build().toString()

        return URLDownloadRequest(
            url = URL(url),
            method = URLDownload.RequestMethod.DELETE,
            headers = headers()
        )
    }

    fun getAllRequest(): URLDownloadRequest {
        // No method is passed here, so URLDownloadRequest's default method applies.
        return URLDownloadRequest(url = URL(baseUrl), headers = headers())
    }
}
