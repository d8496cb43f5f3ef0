/*
 * Holds a non-null value that is set once through a SingleSubject. get(block) runs when the value
 * arrives. get() and getOrSet read it without blocking and return null until it is set.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProviderSingleWrapper<T : Any> {
    private val singleSubject: SingleSubject<T> = SingleSubject.create()

    val single: Single<T> = singleSubject

    fun get(block: (T) -> Unit) {
        singleSubject.subscribe { block(it) }.ignoreDisposable()
    }

    fun get(): T? {
        return singleSubject.takeIf { it.hasValue() }?.blockingGet()
    }

    fun getOrSet(setterBlock: () -> T): T? {
        var result = get()
        if (result == null) {
            result = setterBlock()
            set(result)
        }
        return result
    }

    val isSet: Boolean
        get() = singleSubject.hasValue()

    fun set(value: T) {
        // Once a value is held, later calls are ignored, so the first set wins.
        singleSubject.onSuccess(value)
    }
}
