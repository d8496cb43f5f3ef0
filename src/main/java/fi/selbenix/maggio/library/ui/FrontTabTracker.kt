/*
 * Listeners are held weakly, so registering one does not keep it alive.
 */
package fi.selbenix.maggio.library.ui

import java.lang.ref.WeakReference

/**
 * Tells its listeners which tab is in front.
 */
class FrontTabTracker {
    interface Listener {
        fun onFrontTabChanged(tabId: String)
    }

    private val listeners = mutableListOf<WeakReference<Listener>>()

    fun addListener(listener: Listener) {
        // Compared by identity, so a listener already held is not added twice.
        if (listeners.none { it.get() === listener }) {
            listeners.add(WeakReference(listener))
        }
    }
}
