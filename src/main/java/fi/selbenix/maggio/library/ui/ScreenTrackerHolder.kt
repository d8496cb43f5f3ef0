package fi.selbenix.maggio.library.ui

/**
 * The one screen tracker of the app.
 */
object ScreenTrackerHolder {
    private val screenTracker = ScreenTracker()

    fun getScreenTracker(): ScreenTracker = screenTracker
}
