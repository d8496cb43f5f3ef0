/*
 * Forwards every event written through the EventWriter interface to an HttpEventLogger, unchanged.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.http.HttpEventLogger

internal class HttpEventLoggerWrapper(
    private val eventLogger: HttpEventLogger,
) : EventWriter {
    override fun write(event: Event) {
        eventLogger.onEvent(event)
    }
}
