/*
 * Gives every caller the same single ScreenTracker instance.
 */
package fi.selbenix.maggio.library.ui

object ScreenTrackerHolder {
    private val screenTracker = ScreenTracker()

    fun getScreenTracker(): ScreenTracker = screenTracker
}
