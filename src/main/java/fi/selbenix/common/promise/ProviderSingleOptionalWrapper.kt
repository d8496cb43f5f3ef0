/*
 * Holds a value that is set at most once, and may be set to null, by wrapping it in an Optional
 * inside a SingleSubject. Readers can subscribe for the eventual Optional or read it
 * synchronously.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProviderSingleOptionalWrapper<T> {
    private var singleSubject: SingleSubject<Optional<T>> = SingleSubject.create()

    val single: Single<Optional<T>> = singleSubject

    fun get(block: (Optional<T>) -> Unit) {
        singleSubject.subscribe { block(it) }.ignoreDisposable()
    }

    fun get(): T? {
        // The hasValue check means blockingGet never waits; an unset wrapper reads as null.
        return singleSubject.takeIf { it.hasValue() }?.blockingGet()?.value
    }

    fun getOrSet(setterBlock: () -> T?): T? {
        var result = get()
        // A stored null also reads as null, so setterBlock runs again. The completed SingleSubject
        // ignores the second set.
        if (result == null) {
            result = setterBlock()
            set(result)
        }
        return result
    }

    val isSet: Boolean
        get() = singleSubject.hasValue()

    fun set(value: T?) {
        singleSubject.onSuccess(Optional(value))
    }
}
