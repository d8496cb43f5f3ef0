/*
 * Kotlin helpers for RxJava subscriptions. subscribeBy takes named lambdas, and its error handler
 * defaults to logging a warning, so a stream that fails with no handler given is logged instead of
 * reaching RxJava's global error handler. ignoreDisposable and disposeIn mark or collect the
 * returned Disposable.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

private val logError: (Throwable) -> Unit = { Log.warn(it) }

fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onSuccess: (T) -> Unit = {},
): Disposable = subscribe(onSuccess, onError)

fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {},
): Disposable = subscribe(onNext, onError, onComplete)

fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = {},
): Disposable = subscribe(onComplete, onError)

/** Marks a subscription that is meant to live as long as its source. */
@Suppress("UnusedReceiverParameter")
fun Disposable.ignoreDisposable() = Unit

/**
 * Once added, disposing or clearing the bag ends this subscription together with the others.
 */
fun Disposable.disposeIn(bag: CompositeDisposable) {
    bag.add(this)
}
