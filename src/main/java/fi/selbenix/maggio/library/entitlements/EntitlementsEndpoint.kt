/*
 * Builds an entitlements request target from a URL string and an optional HTTP method name.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

data class EntitlementsEndpoint(val url: URL, val method: URLDownload.RequestMethod) {
	companion object {
		fun create(urlString: String, methodString: String?): EntitlementsEndpoint {
			// Throws MalformedURLException for an invalid string, and this call does not catch it.
			val url = URL(urlString)
			// Falls back to POST when the method is missing or unrecognized
			val method = run {
				methodString.ifNotNullOrBlank()?.let {
					// A method name that fromString rejects is logged and turned into null, so the
					// POST default applies.
					runCatching { URLDownload.RequestMethod.fromString(it) }.getOrElse {
						Log.warn(it)
						null
					}
				} ?: URLDownload.RequestMethod.POST
			}
			return EntitlementsEndpoint(url, method)
		}
	}
}
