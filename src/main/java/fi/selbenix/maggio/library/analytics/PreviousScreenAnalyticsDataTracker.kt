/*
 * Keeps the analytics data of the screen before the current one registered as an external
 * attribute on LibraryAnalytics. Each navigation shifts current into previous, then parses
 * previous as JSON into a map and adds it, or removes the attribute when there is no previous
 * screen.
 */
package fi.selbenix.maggio.library.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.maggio.library.event.LibraryAnalytics

class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {
    private var currentAnalyticsData: String? = null
    private var previousAnalyticsData: String? = null
    var currentSectionFrontAnalyticsData: String? = null

    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: String?) {
        // Repeated navigation with unchanged data is ignored, so previous is never overwritten
        // with a copy of current.
        if ((currentAnalyticsData == null) || (currentAnalyticsData != analyticsData)) {
            previousAnalyticsData = currentAnalyticsData
            currentAnalyticsData = analyticsData

            val previous = previousAnalyticsData
            if (previous != null) {
                // Malformed JSON makes readValue throw after both fields have already shifted.
                val hashmap = ObjectMapper().readValue(previous, HashMap::class.java) as HashMap<*, *>
                analytics.addExternalAttributes(mapOf(PREVIOUS_ANALYTICS_DATA_KEY to hashmap))
            } else {
                analytics.removeExternalAttribute(PREVIOUS_ANALYTICS_DATA_KEY)
            }
        }
    }

    companion object {
        private const val PREVIOUS_ANALYTICS_DATA_KEY = "previous_analytics_data"
    }
}
