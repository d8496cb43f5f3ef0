/*
 * Receives messages that paywall page JavaScript posts as JSON and hands each recognised one to a
 * Listener on the main thread. The message name chooses the action, and the payload carries
 * sign-in details, a product identifier, or nothing for restore.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import fi.selbenix.common.Log

import org.json.JSONException
import org.json.JSONObject

class PaywallJavascriptInterface(private val listener: Listener) {

    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            val jsonObject = JSONObject(json)
            // get returns Any, so a name that is not a string matches no branch and is logged as
            // unhandled.
            val name = jsonObject.get("name")
            // For example, {"name":"did_sign_in","payload":{"email":…,"userID":…,"userToken":…}};
            // a missing key throws JSONException, which is logged, and nothing is dispatched.
            if (name == "did_sign_in") {
                val payload = jsonObject.getJSONObject("payload")
                val email = payload.getString("email")
                val userID = payload.getString("userID")
                val userToken = payload.getString("userToken")
                handler.post { listener.onSignIn(email, userID, userToken) }
            } else if (name == "purchase_iap") {
                // Here the payload is a plain string holding the product identifier, not an
                // object.
                val productIdentifier = jsonObject.getString("payload")
                handler.post { listener.onStartPurchase(productIdentifier) }
            } else if (name == "restore_purchases") {
                handler.post { listener.onRestorePurchases() }
            } else {
                Log.warn("Cannot handle JSON: $json")
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }

    interface Listener {
        fun onSignIn(email: String, userID: String, userToken: String)
        fun onStartPurchase(productIdentifier: String)
        fun onRestorePurchases()
    }
}
