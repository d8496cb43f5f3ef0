package fi.selbenix.editions

/**
 * Receives the analytics events of the Editions SDK.
 */
public interface AnalyticsListener {
    /**
     * Called once per event; the activity in the event may be null.
     */
    public fun onAnalyticsEvent(event: AnalyticsEvent)
}
