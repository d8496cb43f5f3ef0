/*
 * Returns the block's result, or null after optionally logging any thrown Throwable.
 */
package fi.selbenix.common

inline fun <T> tryCatch(logErrors: Boolean = true, block: () -> T): T? {
    return try {
        block()
    } catch (t: Throwable) {
        if (logErrors) {
            Log.warn(t)
        }

        null
    }
}
