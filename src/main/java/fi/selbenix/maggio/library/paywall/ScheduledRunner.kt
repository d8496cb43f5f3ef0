/*
 * Schedules a function to run after a delay in milliseconds.
 */
package fi.selbenix.maggio.library.paywall

interface ScheduledRunner {
    fun schedule(delayMs: Long, runnable: () -> Unit)
}
