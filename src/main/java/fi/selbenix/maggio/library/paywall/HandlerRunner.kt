package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * An implementation of [ScheduledRunner] that uses Android's Looper API to run code on the current
 * thread.
 */
class HandlerRunner : ScheduledRunner {
    /**
     * Must be called on a thread with a Looper; the runnable runs on that same thread after
     * delayMs.
     */
    override fun schedule(delayMs: Long, runnable: () -> Unit) {
        AndroidVersionUtils.currentLooperHandler()
            .postDelayed({ runnable() }, delayMs)
    }
}
