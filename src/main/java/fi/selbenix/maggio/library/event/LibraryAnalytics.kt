/*
 * Holds process-wide analytics state and passes every call on to two groups of loggers: the global
 * loggers set once by configure, and the loggers of the single current activity. Each public
 * method wraps its work in a lambda and hands it to mapFunctionToLoggers, which runs it on the
 * global loggers first and then on the activity loggers. The session coordinators exist only after
 * configure, so startSession and resumeSession only warn about them until then. A written event
 * first gets a random EventId attribute.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.event.EventWriter
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import io.reactivex.Single
import org.json.JSONObject
import java.util.UUID

object LibraryAnalytics : EventWriter {

    const val EXTRA_GLOBAL_ATTRIBUTES = "global_attributes"

    /**
     * Null means not configured, and isEventLoggingConfigured reads exactly this.
     */
    private var eventLoggers: List<LibraryEventLogger>? = null
    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null

    /**
     * Holds at most one activity's loggers, keyed by that activity's UUID.
     */
    private var activityLoggers: Pair<UUID, List<LibraryEventLogger>?>? = null

    fun write(single: Single<Event>) {
        // A failed Single is only logged, while a successful Event goes through write(Event).
        single.subscribeBy({ Log.warn("Failed to create event: $it") }) { write(it) }
    }

    override fun write(event: Event) {
        // apply changes the given event in place, so eventWithId is that same object. When
        // attributes is null, no EventId is added.
        val eventWithId = event.apply {
            attributes?.put("EventId", UUID.randomUUID().toString())
        }

        mapFunctionToLoggers {
            it.onEvent(eventWithId)
        }
    }

    private fun mapFunctionToLoggers(function: (LibraryEventLogger) -> Unit) {

        val concreteLoggers = eventLoggers
        // Without configure this only warns, and the activity loggers below still receive the
        // call.
        if (concreteLoggers != null) concreteLoggers.map(function) else Log.warn("No event loggers have been set!")

        activityLoggers?.second?.forEach(function)
    }

    fun addExternalAttributes(attributes: Map<String, Any>) {
        mapFunctionToLoggers { it.addExternalAttributes(attributes) }
    }

    fun configure(loggers: List<LibraryEventLogger>, analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator, screenIdCoordinator: ScreenIdCoordinator) {
        // Only the first configure takes effect, and later calls keep the first loggers and
        // coordinators.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
        } else {
            this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
            this.screenIdCoordinator = screenIdCoordinator
            eventLoggers = loggers
        }
    }

    fun endSession() {
        mapFunctionToLoggers { it.endSession() }
    }

    fun isEventLoggingConfigured(): Boolean {
        return eventLoggers != null
    }

    fun removeActivityLoggers(activityId: UUID) {
        // An id other than the stored one leaves the current activity loggers in place.
        if (activityLoggers?.first == activityId) {
            activityLoggers = null
        }
    }

    fun removeExternalAttribute(externalAttribute: String) {
        mapFunctionToLoggers { it.removeExternalAttribute(externalAttribute) }
    }

    fun resumeSession() {
        // The coordinator is told before the loggers. When it is missing, the loggers are still
        // called after the warning.
        analyticsSessionIdCoordinator?.onResumeSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { it.resumeSession() }
    }

    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        // Replaces any earlier pair, whatever its id.
        activityLoggers = Pair(activityId, loggers)
    }

    fun setExtraGlobalAttributes(extraGlobalAttributes: JSONObject?) {
        mapFunctionToLoggers { it.setGlobalAttributes(extraGlobalAttributes) }
    }

    fun setSignedIn(signedIn: Boolean) {
        mapFunctionToLoggers { it.setSignedIn(signedIn) }
    }

    /**
     * The user id that the entitlements server gives goes with every later event.
     */
    fun setUserId(userId: String) {
        // Going through addExternalAttributes sends the id to the global loggers and to the
        // activity loggers.
        addExternalAttributes(mapOf("UserId" to userId))
    }

    fun startSession() {
        // The same order and fallback as in resumeSession: coordinator first, then the loggers.
        analyticsSessionIdCoordinator?.onStartSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { it.startSession() }
    }
}
