package fi.selbenix.common.utils

/**
 * Runs the given block on the first call only; later calls do nothing.
 */
class Once {
    private var hasRun = false

    fun run(block: Runnable) {
        if (hasRun) return
        // Set before running, so a block that throws or calls back in still never runs twice.
        hasRun = true
        block.run()
    }
}
