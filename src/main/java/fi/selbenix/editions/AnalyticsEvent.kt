package fi.selbenix.editions

import android.app.Activity

/**
 * An analytics event of the reader, with its attributes as strings.
 */
public data class AnalyticsEvent(
    public val eventId: AnalyticsEventId,
    public val attributes: Map<String, String>,
    public val activity: Activity?,
) {
    /**
     * Aliases of eventId and attributes under other names for callers.
     */
    public val name: AnalyticsEventId get() = eventId
    public val parameters: Map<String, String> get() = attributes
}
