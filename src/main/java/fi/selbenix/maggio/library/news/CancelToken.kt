package fi.selbenix.maggio.library.news

import kotlin.random.Random

/**
 * Token that can be cancelled. There is only one possible call to whenCancelled(). If there is none
 * set, but cancelled is called, nothing will be called.
 */
public class CancelToken(private val randomValue: Int = Random.nextInt()) {

    public var isCancelled: Boolean = false
        private set
    private var whenCancelled: (() -> Unit)? = null

    /**
     * Repeated calls do nothing after the first, so the completion runs at most once.
     */
    public fun cancel() {
        if (isCancelled) {
            return
        }
        isCancelled = true
        whenCancelled?.invoke()
        // The completion is dropped after it runs so it is not held on to.
        whenCancelled = null
    }

    public fun whenCancelled(completion: () -> Unit) {
        // Replaces any earlier completion; registering after cancel() stores it but never runs it.
        this.whenCancelled = completion
    }

    /**
     * Equality and hash rest only on randomValue, so two tokens built with the same value are
     * equal even though each keeps its own cancelled state.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        other as CancelToken
        return randomValue == other.randomValue
    }

    override fun hashCode(): Int {
        return randomValue
    }
}
