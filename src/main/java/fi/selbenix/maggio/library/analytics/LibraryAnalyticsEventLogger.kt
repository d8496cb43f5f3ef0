package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Hands the events and attributes of a part that takes one logger on to all of the app's loggers.
 */
object LibraryAnalyticsEventLogger : LibraryEventLogger {
    override fun onEvent(event: Event) {
        // Each call forwards unchanged to LibraryAnalytics; this object keeps no state of its own.
        LibraryAnalytics.write(event)
    }

    override fun addExternalAttributes(attributes: Map<String, Any>) {
        LibraryAnalytics.addExternalAttributes(attributes)
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        LibraryAnalytics.removeExternalAttribute(externalAttribute)
    }
}
