package fi.selbenix.maggio.library.ui

/**
 * The front tab trackers by tab group name.
 */
object FrontTabTrackerHolder {
    /**
     * Keyed by tab group name, like the swiper scrollers in AutomaticNavigationController.
     */
    val frontTabTrackers: MutableMap<String, FrontTabTracker> = mutableMapOf()
}
