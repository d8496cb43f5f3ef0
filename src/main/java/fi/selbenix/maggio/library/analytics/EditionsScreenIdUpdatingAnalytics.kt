package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener
import java.util.UUID

/**
 * This class sits between the event logger Editions uses and the real analytics logger.
 * It looks for the Editions event for going to a new page, and when it sees it,
 * generates a new ScreenId and stuffs that into the external attributes.
 */
class EditionsScreenIdUpdatingAnalytics(private val logger: LibraryEventLogger) : AnalyticsListener {
    /**
     * The ScreenId is replaced before the navigation event is forwarded, so that event and all
     * later ones carry the new id.
     */
    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        if (event.name.id == "Did navigate to page") {
            val screenId = UUID.randomUUID().toString()
            logger.addExternalAttributes(mutableMapOf("ScreenId" to screenId))
        }

        val libraryEvent = Event.create(event.name.id)
        // Copies the parameters, so later changes to the event's map do not alter the logged
        // attributes.
        libraryEvent.attributes = event.parameters.toMutableMap()
        logger.onEvent(libraryEvent)
    }
}
