package fi.selbenix.common.analytics

import android.content.Context
import org.json.JSONObject

/**
 * An analytics back end that the library's events go to. Only [onEvent] is required; the session
 * and attribute calls are for loggers that keep such state.
 */
interface LibraryEventLogger {
    fun onCreate(context: Context) {}

    fun setGlobalAttributes(globalAttributes: JSONObject?) {}

    /**
     * The only call every logger must implement; the others do nothing unless overridden.
     */
    fun onEvent(event: Event)

    fun startSession() {}

    fun resumeSession() {}

    fun endSession() {}

    fun setSignedIn(signedIn: Boolean) {}

    fun addExternalAttributes(attributes: Map<String, Any>) {}

    fun removeExternalAttribute(externalAttribute: String) {}
}
