package fi.selbenix.maggio.library

/**
 * Tells the news views that are open that the news feeds have been updated.
 */
object UpdateNewsFeedsNotifier {
    interface UpdateNewsFeedsNotifierListener {
        fun feedsUpdated()
    }

    /**
     * A set, so adding the same listener twice notifies it only once.
     */
    private val listeners = mutableSetOf<UpdateNewsFeedsNotifierListener>()

    fun addListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.remove(listener)
    }

    fun onNewsFeedsUpdated() {
        // Iterates a copy, so a listener may remove itself inside feedsUpdated without a
        // concurrent modification error.
        listeners.toList().forEach { it.feedsUpdated() }
    }
}
