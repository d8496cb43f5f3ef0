/*
 * Keeps the latest pushed value in a BehaviorSubject. Callers can read it at once, observe it, or
 * get it through last and the suspending value(). Those two run at once when a value exists and
 * otherwise wait for the next update.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ProviderCurrentValueWrapper<T : Any> {
    private val subject: BehaviorSubject<T> = BehaviorSubject.create()

    val observable: CurrentValueObservable<T> = CurrentValueObservable(subject)

    val single: Single<T>
        get() = observable.take(1).singleOrError()

    val value: T?
        get() = observable.value

    fun last(block: (T) -> Unit) {
        value?.let(block) ?: single.subscribeBy(
            onSuccess = block,
        )
    }

    fun update(value: T) {
        subject.onNext(value)
    }

    /**
     * Suspends until update is called if nothing is held, so in practice it resumes with a value.
     */
    suspend fun value(): T? = suspendCoroutine { continuation ->
        last { continuation.resume(it) }
    }
}
