package fi.selbenix.booklibraryui.analytics

import fi.selbenix.common.analytics.Event

/**
 * Receives the book library's analytics events.
 */
interface BooksAnalyticsEventListener {
    /**
     * Called once for each event, which may carry the activity it happened in.
     */
    fun onAnalyticsEvent(event: Event)
}
