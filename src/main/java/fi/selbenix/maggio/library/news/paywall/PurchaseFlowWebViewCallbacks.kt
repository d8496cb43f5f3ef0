/*
 * Turns a callback URL from the purchase-flow web view into a typed Callback that carries the
 * URL's query parameters. onCallback parses the string, takes the first path segment as the event
 * name, reads the parameters with the getQueryParameters extension and maps each known event name
 * to a Callback subclass. Any failure or unrecognised name yields Unknown.
 */
package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

internal object PurchaseFlowWebViewCallbacks {

    sealed class Callback(val params: Map<String, String>) {
        class SignIn(params: Map<String, String>) : Callback(params)
        class AskPermission(params: Map<String, String>) : Callback(params)
        class CloseView(params: Map<String, String>) : Callback(params)
        class Register(params: Map<String, String>) : Callback(params)
        class Subscribe(params: Map<String, String>) : Callback(params)
        class ReturnToFrontPage(params: Map<String, String>) : Callback(params)
        class ResetMeter(params: Map<String, String>) : Callback(params)
        /**
         * Only UniversalLink also keeps the raw callback string exactly as given to onCallback.
         */
        class UniversalLink(params: Map<String, String>, val url: String) : Callback(params)
        class Unknown : Callback(params = emptyMap())
    }

    // Method to parse callback URL to a sealed Callback object
    fun onCallback(callback: String): Callback {
        val callbackUri = Uri.parse(callback)
        val schema = callbackUri.scheme
        val webViewEvent = callbackUri.pathSegments.getOrNull(0) ?: return Callback.Unknown()

        // Null when the names cannot be read, as for an opaque URI.
        val params = callbackUri.getQueryParameters() ?: return Callback.Unknown()

        // Checked after parsing, so any other scheme, or none, is Unknown.
        if (schema != "maggio-callback") return Callback.Unknown()

        // Determine the event type and return the corresponding Callback object
        return when (webViewEvent) {
            "reset-meter" -> Callback.ResetMeter(params)
            "return-to-frontpage" -> Callback.ReturnToFrontPage(params)
            "register" -> Callback.Register(params)
            "iap-subscribe" -> Callback.Subscribe(params)
            "ask-permission" -> Callback.AskPermission(params)
            "skip-screen" -> Callback.CloseView(params)
            "sign-in" -> Callback.SignIn(params)
            "section" -> Callback.UniversalLink(params, callback)
            else -> Callback.Unknown()
        }
    }
}
