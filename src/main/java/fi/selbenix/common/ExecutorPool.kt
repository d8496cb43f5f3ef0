package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Shared executors: one serial thread for file system work, one serial thread and one pool for
 * CPU work, and the main thread.
 */
object ExecutorPool {
    /**
     * One thread, so file work runs one task at a time in the order it was submitted.
     */
    val fsExecutor: Executor = Executors.newSingleThreadExecutor()

    val cpuExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * At least two threads even on a single-core device; a 4-core device gets 4.
     */
    val cpuPoolExecutor: Executor =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceAtLeast(2))

    val uiExecutor: Executor = UiThreadExecutor
}
