package fi.selbenix.editions.internal.event

import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener

/**
 * Drops the events when the host app gives no analytics listener.
 */
internal class DummyListener : AnalyticsListener {
    /**
     * Empty: events are discarded and never stored or forwarded.
     */
    override fun onAnalyticsEvent(event: AnalyticsEvent) {}
}
