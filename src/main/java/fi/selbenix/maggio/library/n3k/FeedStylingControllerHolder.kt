/*
 * Keeps one FeedStylingController per tag and builds it lazily with the factory given to
 * setFactory. A lookup returns the stored instance, or else calls the factory and stores a
 * non-null result. If the factory is unset or returns null, the lookup throws
 * IllegalStateException. Invalidating a tag removes it, so the next lookup builds a fresh
 * controller.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

object FeedStylingControllerHolder {
    private val store: HashMap<String, FeedStylingController> = HashMap()
    private var factory: (() -> FeedStylingController?)? = null

    fun getFeedStylingController(tag: String): FeedStylingController {
        val instance = store[tag]
        if (instance != null) {
            return instance
        }
        val factory = this.factory
        if (factory != null) {
            val instance = factory()
            if (instance != null) {
                Log.debug("creating new FeedStylingController")
                store[tag] = instance
                return instance
            }
        }
        throw IllegalStateException("FeedStylingControllerHolder factory not set")
    }

    fun invalidateFeedStylingController(tag: String) {
        store.remove(tag)
    }

    fun setFactory(factory: () -> FeedStylingController?) {
        this.factory = factory
    }
}
