package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log

/**
 * Lambda-last parameter order so callers can use trailing lambda syntax.
 */
fun Handler.postDelayed(millis: Long, block: () -> Unit) {
    postDelayed(block, millis)
}

fun Handler.postAtTime(uptimeMillis: Long, token: Any, block: () -> Unit) {
    postAtTime(block, token, uptimeMillis)
}

/**
 * Posts [block] on the current thread's looper, or logs a warning if the thread has none.
 */
fun postDelayed(millis: Long, block: () -> Unit) {
    // When the thread has no looper, block is never run and only a warning is logged.
    Looper.myLooper()?.let { Handler(it).postDelayed(millis, block) }
        ?: Log.warn { "No looper available" }
}
