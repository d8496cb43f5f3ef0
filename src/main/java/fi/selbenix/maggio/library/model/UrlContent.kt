/*
 * Builds UrlContent from a JSON object's url_content keys, returning null when no url_content
 * string is present, in which case the other keys are ignored.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.optStringOrNull
import java.net.URL
import org.json.JSONObject

// Content loaded from a URL that may require a request token to fetch.
data class UrlContent(
    val url: URL,
    val requestToken: TokenSource?,
    val tokenFragmentKey: String?,
    val noPreload: Boolean,
    val loadOnce: Boolean,
) {
    enum class TokenSource(val value: String) {
        OAUTH2_ACCESS("oauth2_access");
    }

    companion object {
        fun parse(json: JSONObject): UrlContent? {
            json.optStringOrNull("url_content")?.let { urlString ->
                val url = URL(urlString)
                // An unrecognised token name is treated like an absent one: "oauth2_access" maps
                // to OAUTH2_ACCESS, and any other value gives a null requestToken.
                val requestToken = json.optStringOrNull("url_content_request_token")?.let { tokenRequestString ->
                    TokenSource.entries.find {
                        it.value == tokenRequestString
                    }
                }
                val tokenFragmentKey = json.optStringOrNull("url_content_token_fragment_key")
                // optBoolean reads a missing flag as false, so both flags default to off.
                val noPreload = json.optBoolean("url_content_no_preload")
                val loadOnce = json.optBoolean("url_content_load_once")
                return UrlContent(url, requestToken, tokenFragmentKey, noPreload, loadOnce)
            }
            return null
        }
    }
}
