/*
 * Collects device, app and session facts into guarded maps and turns each configured event into
 * one or more queued HTTP requests. onCreate fills the app attributes once, so those keys appear
 * only after it has run. The synchronized setters change the global and external attributes, the
 * session id and the signed-in flag, all under this object's lock. onEvent is not synchronized
 * itself: it takes a snapshot through analyticsContext, adds the bound parameters and the event
 * attributes, removes the keys that lack consent, and then passes one shared context to send for
 * every request.
 */
package fi.selbenix.common.analytics.http

import android.content.Context
import android.net.Uri
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.tryCatch
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Sends analytics events as HTTP requests, as the app config's [HttpAnalyticsConfiguration] says:
 * each event name maps to requests whose URL, headers and body are Mustache templates.
 *
 * A template sees the analytics context ([analyticsContext]: "app_id", "app_version",
 * "os_version", "device_model", "platform", "user_agent", "app_set_id", "push_instance_token",
 * "session_id", "signed_in", the global and external attributes and the bound parameters), and
 * then the event's own: "event_name", "timestamp" (seconds since 1970), "attributes" (the
 * event's attributes as one object) and each attribute by its name.
 * An attribute that needs a privacy policy consent key is left out without that consent, and a
 * request that needs one is not sent without it.
 */
class HttpEventLogger(
    private val configuration: HttpAnalyticsConfiguration?,
    private val appSetId: String?,
    private val downloadQueue: IUrlDownloadQueue,
    private val userAgent: String?,
    private val privacyPolicyConsentProvider: PrivacyPolicyConsentProvider,
    private val pushInstanceToken: String?,
) : LibraryEventLogger, AnalyticsContextProvider {

    /**
     * Asked once per event, so a change of consent applies from the next event. A null consent
     * means no bound parameters are injected, and every consent-keyed attribute and request is
     * dropped.
     */
    fun interface PrivacyPolicyConsentProvider {
        fun privacyPolicyConsent(): PrivacyPolicyConsentInterface?
    }

    /**
     * Written only in onCreate, outside the lock, and read by analyticsContext.
     */
    private val appAttributes = mutableMapOf<String, Any>()
    /**
     * Replaced as a whole by setGlobalAttributes, unlike externalAttributes, which keeps adding up
     * until keys are removed.
     */
    private val globalAttributes = mutableMapOf<String, Any>()
    private val externalAttributes = mutableMapOf<String, Any>()
    /**
     * Null outside a session, and then the context has no "session_id" key.
     */
    private var sessionId: String? = null
    private var signedIn = false

    override fun onCreate(context: Context) {
        appAttributes["app_id"] = context.packageName
        // A failed lookup or a null versionName both leave "app_version" out, rather than storing
        // null.
        tryCatch { AndroidVersionUtils.packageInfo(context).versionName }?.let { appAttributes["app_version"] = it }
        appAttributes["os_version"] = Build.VERSION.RELEASE
        appAttributes["device_model"] = Build.MODEL
        appAttributes["platform"] = "android"
    }

    @Synchronized
    override fun setGlobalAttributes(globalAttributes: JSONObject?) {
        // Cleared first so that keys missing from the new object do not stay; a null object clears
        // all global attributes.
        this.globalAttributes.clear()
        globalAttributes?.keys()?.forEach { key -> this.globalAttributes[key] = globalAttributes.get(key) }
    }

    @Synchronized
    override fun addExternalAttributes(attributes: Map<String, Any>) {
        // A key already present takes the newer value.
        externalAttributes.putAll(attributes)
    }

    @Synchronized
    override fun removeExternalAttribute(externalAttribute: String) {
        externalAttributes.remove(externalAttribute)
    }

    @Synchronized
    override fun startSession() {
        sessionId = UUID.randomUUID().toString()
    }

    @Synchronized
    override fun resumeSession() {
        // Keeps the current id, so a resumed session goes on with the same session_id.
        if (sessionId == null) startSession()
    }

    @Synchronized
    override fun endSession() {
        sessionId = null
    }

    @Synchronized
    override fun setSignedIn(signedIn: Boolean) {
        this.signedIn = signedIn
    }

    @Synchronized
    override fun analyticsContext(): Map<String, Any?> {
        // Later writes win: app, then global, then external attributes, then the fixed keys. For
        // example, an external "app_id" replaces a global one, and any "signed_in" attribute is
        // replaced by the flag.
        val context = mutableMapOf<String, Any?>()
        context.putAll(appAttributes)
        context.putAll(globalAttributes)
        context.putAll(externalAttributes)
        userAgent?.let { context["user_agent"] = it }
        appSetId?.let { context["app_set_id"] = it }
        pushInstanceToken?.let { context["push_instance_token"] = it }
        sessionId?.let { context["session_id"] = it }
        context["signed_in"] = signedIn
        return context
    }

    override fun onEvent(event: Event) {
        // No configuration, or no request list for this event name, means nothing is sent.
        val requests = configuration?.events?.get(event.name) ?: return
        val consent = privacyPolicyConsentProvider.privacyPolicyConsent()
        // Null attribute values are dropped so that both maps can hold non-null values only.
        val attributes = event.attributes.orEmpty().filterValues { it != null }.mapValues { it.value!! }.toMutableMap()
        val context = analyticsContext().filterValues { it != null }.mapValues { it.value!! }.toMutableMap()
        // Bound parameters can overwrite keys already in the context, and they are injected only
        // when a consent exists.
        configuration.boundParameters?.forEach { parameter ->
            consent?.let { parameter.injectIntoContext(context, it) }
        }
        // Event attributes override everything above, including bound parameters and "session_id".
        context.putAll(attributes)
        // For each consent key that is not granted (every key when consent is null), its
        // attributes are removed from both maps. This also removes a global or external value with
        // the same name.
        configuration.getConsentKeys()
            .filter { key -> consent?.hasPrivacyConsentForKey(key) != true }
            .flatMap { configuration.attributesForConsentKey(it) }
            .forEach {
                context.remove(it)
                attributes.remove(it)
            }
        // These three are written last, so they replace event attributes of the same names. The
        // "attributes" object holds only what survived the consent filter.
        context["attributes"] = attributes
        context["event_name"] = event.name
        // Integer division truncates, e.g. 12999 ms becomes 12.
        context["timestamp"] = System.currentTimeMillis() / 1000
        // All requests share one context, so they carry the same timestamp. A request without a
        // consent key is always sent.
        for (request in requests) {
            val consentKey = request.requiredPrivacyPolicyConsentKey
            if (consentKey != null && consent?.hasPrivacyConsentForKey(consentKey) != true) continue
            send(request, context)
        }
    }

    private fun send(request: HttpAnalyticsEvent, context: Map<String, Any>) {
        // A template that does not render, or a result that is not a valid URL, skips only this
        // request.
        val url = HttpEventMustacheBodyRenderer.renderTemplate(request.url, context)?.let { URLDownload.getUrlFromString(it) } ?: run {
            Log.warn("Analytics request without a valid URL: $request")
            return
        }
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        // A missing or unrecognised method falls back to POST.
        download.requestMethod = tryCatch { URLDownload.RequestMethod.fromString(request.method ?: "POST") } ?: URLDownload.RequestMethod.POST
        userAgent?.let { download.setRequestHeader("User-Agent", it) }
        request.headers?.forEach { (name, value) ->
            download.setRequestHeader(name, HttpEventMustacheBodyRenderer.renderTemplate(value, context))
        }
        // The body form depends on the output mode. TEXT sends no body when none is configured,
        // JSON renders bodyJson with JSON quoting, and FORM URL-encodes each rendered parameter,
        // e.g. a="x y", b="1" gives a=x%20y&b=1.
        val body = when (request.getOutputMode()) {
            HttpAnalyticsEvent.OutputMode.TEXT -> request.body?.let { HttpEventMustacheBodyRenderer.renderTemplate(it, context) }
            HttpAnalyticsEvent.OutputMode.JSON -> {
                download.contentType = "application/json"
                HttpEventMustacheBodyRenderer.renderTemplate(request.bodyJson, context, jsonify = true)
            }
            HttpAnalyticsEvent.OutputMode.FORM -> {
                download.contentType = "application/x-www-form-urlencoded"
                Uri.Builder().apply {
                    request.bodyParameters?.forEach { (name, value) ->
                        appendQueryParameter(name, HttpEventMustacheBodyRenderer.renderTemplate(value, context))
                    }
                }.build().encodedQuery
            }
        }
        body?.let { download.bytesToUpload = it.toByteArray() }
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // A failure is either an unsuccessful download or a status outside 200–299, e.g.
                // 204 passes and 304 fails. It is only logged, with no retry.
                if (!success || download.httpStatusCode / 100 != 2) {
                    Log.warn("Analytics request to ${download.url} failed: ${download.httpStatusCode} $exception")
                }
            }
        }
        downloadQueue.queueDownload(download)
    }
}
