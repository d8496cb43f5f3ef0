/*
 * Forwards each analytics event from the book library UI to LibraryAnalytics.write, unchanged.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

class BookLibraryAnalyticsListener : BooksAnalyticsEventListener {
    override fun onAnalyticsEvent(event: Event) {
        LibraryAnalytics.write(event)
    }
}
