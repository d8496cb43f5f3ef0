@file:JvmName("LegacyAsyncTask")

package fi.selbenix.common.utils

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * Runs {@param backgroundBlock} on {@param executor} (or the IO scheduler when none is given)
 * and passes its result to {@param mainBlock} on the UI executor.
 * Errors are rethrown.
 */
@JvmOverloads
fun <T> asyncTask(
    backgroundBlock: () -> T,
    mainBlock: (T) -> Unit = {},
    executor: Executor? = null,
): Disposable {
    // Single.just(Unit) only seeds the chain; observeOn moves backgroundBlock off the calling
    // thread. The result is wrapped in Optional so a null T can pass through map, which would
    // otherwise fail on a null value.
    return Single.just(Unit)
        .observeOn(executor?.let { Schedulers.from(it) } ?: Schedulers.io())
        .map { Optional(backgroundBlock.invoke()) }
        .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
        .subscribeBy(
            onError = { throw it },
            onSuccess = { optional -> @Suppress("UNCHECKED_CAST") mainBlock.invoke(optional.value as T) },
        )
}

/**
 * Equals asyncTask(...) without result type in background.
 */
@JvmOverloads
fun voidAsyncTask(backgroundBlock: () -> Unit, mainBlock: () -> Unit, executor: Executor? = null): Disposable =
    asyncTask<Unit?>(backgroundBlock, { mainBlock() }, executor)

/**
 * Same as the overload above with a no-op main block, so only backgroundBlock does work; the
 * returned Disposable can still cancel it before it runs.
 */
fun voidAsyncTask(backgroundBlock: () -> Unit, executor: Executor? = null): Disposable =
    voidAsyncTask(backgroundBlock, {}, executor)
