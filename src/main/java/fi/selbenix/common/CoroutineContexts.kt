package fi.selbenix.common

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/** The dispatchers of the app's work: the same threads as [ExecutorPool] where it has them. */
object CoroutineContexts {
    val main: CoroutineContext get() = Dispatchers.Main
    val cpu: CoroutineContext = Dispatchers.Default
    /**
     * Wraps the single file system thread, so fs work from coroutines and from ExecutorPool shares
     * that one thread.
     */
    val fs: CoroutineContext = (ExecutorPool.fsExecutor as java.util.concurrent.ExecutorService).asCoroutineDispatcher()
    val network: CoroutineContext = Dispatchers.IO
}
