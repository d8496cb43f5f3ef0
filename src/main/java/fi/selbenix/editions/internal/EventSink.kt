/*
 * Converts internal analytics events into public AnalyticsEvent objects and passes them to the
 * listener.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.internal.event.EventWriter

internal class EventSink(private val analyticsListener: AnalyticsListener) : EventWriter {
    override fun write(event: Event) {
        // Events whose name matches no AnalyticsEventId are dropped silently.
        val id = AnalyticsEventId.entries.firstOrNull { it.id == event.name } ?: return
        val attrs = LinkedHashMap<String, String>()
        // Null attributes become an empty map; values are turned into strings, and insertion order
        // is kept.
        for ((k, v) in event.attributes.orEmpty()) {
            attrs[k] = v.toString()
        }
        analyticsListener.onAnalyticsEvent(
            AnalyticsEvent(
                eventId = id,
                attributes = attrs,
                activity = event.activity
            )
        )
    }
}
