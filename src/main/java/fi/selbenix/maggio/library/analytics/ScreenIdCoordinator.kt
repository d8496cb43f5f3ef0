/*
 * Gives each screen a fresh random UUID as the "ScreenId" external attribute on LibraryAnalytics
 * whenever ScreenTracker reports navigation to a new screen.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

class ScreenIdCoordinator : ScreenTracker.ScreenTrackerListener {
    override fun onUserNavigatedToNewScreen() {
        val screenId = UUID.randomUUID().toString()
        LibraryAnalytics.addExternalAttributes(mapOf("ScreenId" to screenId))
    }
}
