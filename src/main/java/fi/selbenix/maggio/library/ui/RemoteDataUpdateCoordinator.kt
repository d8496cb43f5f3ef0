/*
 * Holds one updating flag and tells registered listeners when a remote data update starts or
 * finishes. Callers report each change. The flag is set before listeners are notified, so a
 * listener that calls isUpdating inside its callback sees the new state.
 */
package fi.selbenix.maggio.library.ui

internal class RemoteDataUpdateCoordinator {

    internal interface RemoteDataUpdateCoordinatorListener {
        fun onStartedUpdatingData()
        fun onFinishedUpdatingData()
    }

    private var isUpdating = false
    /**
     * This is a set, so a listener added twice is still notified only once.
     */
    private val listeners = mutableSetOf<RemoteDataUpdateCoordinatorListener>()

    fun addListener(listener: RemoteDataUpdateCoordinatorListener) {
        listeners.add(listener)
    }

    fun isUpdating() = isUpdating
    fun onFinishedUpdatingData() {
        isUpdating = false
        notifyListenersOnFinishedUpdatingData()
    }

    fun onStartedUpdatingData() {
        isUpdating = true
        notifyListenersOnStartedUpdatingData()
    }

    fun removeListener(listener: RemoteDataUpdateCoordinatorListener) {
        listeners.remove(listener)
    }

    private fun notifyListenersOnFinishedUpdatingData() =
        listeners.forEach(RemoteDataUpdateCoordinatorListener::onFinishedUpdatingData)

    private fun notifyListenersOnStartedUpdatingData() =
        listeners.forEach(RemoteDataUpdateCoordinatorListener::onStartedUpdatingData)
}
