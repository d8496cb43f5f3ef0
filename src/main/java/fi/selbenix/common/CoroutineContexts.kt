package fi.selbenix.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine contexts over the shared executors: file system work stays on the single fs thread.
 */
object CoroutineContexts {
    val main: CoroutineContext = Dispatchers.Main
    val fs: CoroutineContext = ExecutorPool.fsExecutor.asCoroutineDispatcher()
    val cpu: CoroutineContext = ExecutorPool.cpuExecutor.asCoroutineDispatcher()
    val network: CoroutineContext = Dispatchers.IO
}
