/*
 * Runs posted runnables, either now or after a delay in milliseconds.
 */
package fi.selbenix.common.interfaces

interface RunnableQueue {
    fun post(runnable: Runnable)

    fun postDelayed(delayMillis: Long, runnable: Runnable)
}
