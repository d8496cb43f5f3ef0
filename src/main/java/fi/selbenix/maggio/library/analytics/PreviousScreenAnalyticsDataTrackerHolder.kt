/*
 * Keeps one PreviousScreenAnalyticsDataTracker for the process. getTracker returns null until
 * configure runs, and each configure call replaces the tracker.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

object PreviousScreenAnalyticsDataTrackerHolder {
    private var tracker: PreviousScreenAnalyticsDataTracker? = null

    fun configure(analytics: LibraryAnalytics) {
        tracker = PreviousScreenAnalyticsDataTracker(analytics)
    }

    fun getTracker(): PreviousScreenAnalyticsDataTracker? = tracker
}
