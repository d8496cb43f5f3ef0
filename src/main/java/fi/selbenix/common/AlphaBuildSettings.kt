package fi.selbenix.common

/** Whether the build runs as an alpha (debug-mode) build, set by debug mode. */
object AlphaBuildSettings {
    var isAlphaBuild: Boolean = false
        /**
         * Only setAlphaBuild writes it, so it reads false until that is called.
         */
        private set

    fun setAlphaBuild(isAlphaBuild: Boolean) {
        this.isAlphaBuild = isAlphaBuild
    }
}
