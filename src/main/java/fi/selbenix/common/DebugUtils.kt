package fi.selbenix.common

object DebugUtils {
    /**
     * Logs the current stack, leaving out the innermost [skipFrames] frames of the callers.
     */
    @JvmStatic
    fun printStackTrace(skipFrames: Int) {
        val frames = Thread.currentThread().stackTrace.drop(3 + skipFrames)
        Log.debug { frames.joinToString("\n\tat ") }
    }
}
