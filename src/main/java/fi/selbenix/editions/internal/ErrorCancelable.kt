package fi.selbenix.editions.internal

import fi.selbenix.common.interfaces.Cancelable

/**
 * Handle returned when a request has already failed: there is nothing left to cancel.
 */
internal class ErrorCancelable : Cancelable {
    private var canceled = false

    override fun cancel() {
        // Only records the call; a failed request has no work to stop.
        canceled = true
    }

    override fun isCanceled(): Boolean = canceled
}
