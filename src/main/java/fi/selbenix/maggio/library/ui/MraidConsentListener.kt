/*
 * Only onSetConsent and onClose act; every other MRAID callback does nothing or returns false or
 * null. Both post to one main-looper Handler, so their work runs on the UI thread in arrival
 * order, and a consent message ends in a close even when it is malformed.
 */
package fi.selbenix.maggio.library.ui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores the choice that the privacy policy page sends with richie.setConsent, then closes the page;
 * richie.close closes it without a choice. The page's messages arrive off the main thread, so each
 * is handled on the main looper.
 */
class MraidConsentListener(
    private val consent: PrivacyPolicyConsent?,
    private val onClose: () -> Unit,
) : MraidWebViewWrapper.Listener {

    /**
     * Posted blocks run on the main thread in the order posted.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onSetConsent(consent: String) {
        handler.post {
            try {
                val json = JSONObject(consent)
                val keys = json.optJSONArray("accepted_keys")
                // No accepted_keys array gives an empty list; ["ads", "analytics"] gives those two
                // keys in that order.
                val acceptedKeys = (0 until (keys?.length() ?: 0)).map { keys!!.getString(it) }
                // Without a consent object nothing is stored, but the page is still closed.
                this.consent?.setConsent(json.optString("iab_string"), json.optString("us_string"), acceptedKeys)
            } catch (e: JSONException) {
                // A malformed message is only logged; the close below still runs.
                Log.error(e)
            }
            onClose.invoke()
        }
    }

    override fun onClose() {
        handler.post { onClose.invoke() }
    }

    override fun onWebViewLoaded(isFileLoad: Boolean) {}
    override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}
    override fun onEventReceived(eventName: String?, eventParameters: String?) {}
    override fun onOpenSignIn() {}
    override fun onSetSwipingEnabled(enabled: Boolean) {}
    override fun onShowCustomView(webView: WebView?, view: View?, callback: WebChromeClient.CustomViewCallback?) {}
    override fun onHideCustomView(webView: WebView?) {}
    override fun onProgressChanged(webView: WebView?, progress: Int) {}
    override fun onConsoleMessage(message: String?) {}
    override fun onLinkClicked(url: String?) {}
    override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? = null
    /**
     * No URL is claimed here.
     */
    override fun contentInterceptedByClient(url: String): Boolean = false
    override fun skipOverrideUrlLoading(view: View?, url: String): Boolean = false
    override fun onPageCommitVisible(view: WebView?, url: String) {}
    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean = false
}
