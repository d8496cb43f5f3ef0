package fi.selbenix.common.async

import android.os.Handler
import android.os.HandlerThread
import fi.selbenix.common.interfaces.RunnableQueue

/**
 * Makes queues that run their runnables one at a time on a thread of their own.
 */
class RunnableHandlerQueue {
    fun newQueue(): RunnableQueue {
        // Each call starts a new thread, so every queue runs its runnables in posting order and
        // never runs two at once.
        val thread = HandlerThread("RunnableHandlerQueue").apply { start() }
        val handler = Handler(thread.looper)
        return object : RunnableQueue {
            override fun post(runnable: Runnable) {
                handler.post(runnable)
            }

            // RunnableQueue puts the delay first, which is the reverse of Handler's argument
            // order.
            override fun postDelayed(delayMillis: Long, runnable: Runnable) {
                handler.postDelayed(runnable, delayMillis)
            }
        }
    }
}
