package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.BehaviorSubject

/**
 * An observable whose latest value can also be read at any time.
 */
class CurrentValueObservable<T : Any>(private val subject: BehaviorSubject<T>) : Observable<T>() {
    /**
     * Null before the subject's first value and after it terminates.
     */
    val value: T?
        get() = subject.value

    override fun subscribeActual(observer: Observer<in T>) {
        // New observers receive the subject's latest value first.
        subject.subscribe(observer)
    }
}
