package fi.selbenix.maggio.library.ui

/**
 * Follows the screen the user is on and tells its listeners when the user moves to another one.
 */
class ScreenTracker {
    interface ScreenTrackerListener {
        fun onUserNavigatedToNewScreen()
    }

    private val listeners = mutableSetOf<ScreenTrackerListener>()
    private var currentScreen: String? = null

    fun addListener(listener: ScreenTrackerListener) {
        listeners.add(listener)
    }

    fun currentScreenChanged(screen: String) {
        if (screen == currentScreen) return
        currentScreen = screen
        listeners.forEach { it.onUserNavigatedToNewScreen() }
    }
}
