/*
 * Wraps the standard coroutine builders so that each one runs block with the scope the builder
 * creates as its receiver, and returns what the builder returns. The suspend variants switch
 * context and suspend the caller until block finishes. runBlocking blocks the calling thread,
 * while async and launch start a child of the receiver scope.
 */
package fi.selbenix.common.coroutines

import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * A new dispatcher wraps executor on every call, so block runs on that executor's threads.
 */
suspend fun <T> withExecutorContext (executor: Executor, block: suspend CoroutineScope.() -> T): T {
    return withContext(executor.asCoroutineDispatcher()) {
        block(this)
    }
}

suspend fun <T> withOuterScopeContext (context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
    return withContext(context) {
        block(this)
    }
}

fun <T> runBlockingWithOuterScope (block: suspend CoroutineScope.() -> T): T {
    return runBlocking { block(this) }
}

fun <T> CoroutineScope.asyncWithOuterScope (block: suspend CoroutineScope.() -> T): Deferred<T> {
    return async { block(this) }
}

fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    return launch { block(this) }
}
