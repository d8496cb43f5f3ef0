/*
 * Bridges RxJava Single with callbacks and Kotlin coroutines. The callback extensions each start
 * their own subscription and return the same Single, so chaining them subscribes once per call.
 * coroutineSingle turns a suspend block into a Single. valueOrThrow and valueResult suspend until
 * a Single finishes, and dispose its subscription if the coroutine is cancelled.
 */
package fi.selbenix.common.rx

import android.annotation.SuppressLint
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.SingleSubject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("CheckResult")
fun <T> Single<T>.error(body: (Throwable) -> Unit): Single<T> {
    // The subscription is not kept, so it cannot be disposed, and body runs only when the Single
    // fails.
    subscribe { _, error -> if (error != null) body(error) }
    return this
}

@SuppressLint("CheckResult")
fun <T> Single<T>.success(body: (T) -> Unit): Single<T> {
    // On error the value passed here is null, so the null check limits body to the success case.
    subscribe { value, _ -> if (value != null) body(value) }
    return this
}

@SuppressLint("CheckResult")
fun <T> Single<T>.always(body: (T?, Throwable?) -> Unit): Single<T> {
    subscribe { value, error -> body(value, error) }
    return this
}

fun <T> SingleSubject<T>.isCompleted(): Boolean {
    return hasValue() || hasThrowable()
}

/**
 * Skips the emission once the subscriber has disposed, so a late result is dropped.
 */
fun <T> SingleEmitter<T>.onSuccessIfNotDisposed(value: T) {
    if (!isDisposed) {
        onSuccess(value)
    }
}

fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) {
        onError(error)
    }
}

// Runs the block in the given scope; disposing the Single cancels the coroutine.
fun <T> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> {
    return Single.defer {
        // Each subscription gets its own job, set when it subscribes; cleared after it ends so the
        // disposal hook cannot cancel a finished job.
        var job: Job? = null
        Single.create<T> { emitter ->
            job = scope.launch {
                try {
                    // Exceptions thrown by block, including the one from coroutine cancellation,
                    // reach the emitter as errors.
                    emitter.onSuccessIfNotDisposed(block())
                } catch (t: Throwable) {
                    emitter.onErrorIfNotDisposed(t)
                }
            }
        }.doOnDispose { job?.cancel() }
            .doFinally { job = null }
    }
}

suspend inline fun <T> Single<T>.valueOrThrow(): T {
    return suspendCancellableCoroutine {
        val disposable = subscribe({ value ->
            it.resume(value)
        }, { throwable ->
            it.resumeWithException(throwable)
        })
        it.invokeOnCancellation {
            disposable.dispose()
        }
    }
}

/**
 * Unlike valueOrThrow, an error resumes the caller with Result.failure instead of throwing.
 */
suspend inline fun <T> Single<T>.valueResult(): Result<T> {
    return suspendCancellableCoroutine {
        val disposable = subscribe({ value ->
            it.resume(Result.success(value))
        }, { throwable ->
            it.resume(Result.failure(throwable))
        })
        it.invokeOnCancellation {
            disposable.dispose()
        }
    }
}
