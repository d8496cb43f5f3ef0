package fi.selbenix.maggio.library.util

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class LocalFileObserver(
    private val filePath: String,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val completion: () -> Unit
) {
    /**
     * The first check runs on the constructing thread, so completion may be queued before the
     * constructor returns.
     */
    init {
        checkFile()
    }

    // Polls every 100 ms until the file exists, then runs the completion on the callback executor.
    private fun checkFile() {
        if (File(filePath).exists()) {
            callbackExecutor.execute { completion() }
        } else {
            // There is no timeout or cancel, so polling continues until the file appears.
            executor.schedule({ checkFile() }, 100, TimeUnit.MILLISECONDS)
        }
    }
}
