package fi.selbenix.common

object DebugUtils {
    /**
     * Logs the current stack, leaving out the given number of innermost callers.
     */
    @JvmStatic
    fun printStackTrace(skip: Int) {
        val stack = Throwable().stackTrace.drop(skip + 1)
        Log.debug(stack.joinToString("\n") { "    at $it" })
    }
}
