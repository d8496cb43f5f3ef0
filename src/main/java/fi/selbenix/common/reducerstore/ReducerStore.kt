/*
 * Holds a value changed only by sending actions through a reducer. send runs the reducer,
 * publishes the old and new values, then runs the returned effects, feeding their actions back
 * into send. The PublishSubject replays nothing, so late subscribers should read currentValue
 * first.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ReducerStore<Value, Action>(
    private val initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    private val requiredLooper: Looper? = null,
    private var value: Value = initialValue,
    private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create()
) {
    val currentValue: Value
        get() = value

    val valueObservable: Observable<StoreValueChange<Value>>
        get() = valuePublisher

    private fun updateValue(value: Value) {
        // Subscribers are notified after the field is assigned, so reading currentValue inside
        // onNext returns the new value.
        val oldValue = this.value
        this.value = value
        valuePublisher.onNext(StoreValueChange(oldValue, value))
    }

    fun send(action: Action) {
        // A null requiredLooper disables this thread check.
        if (requiredLooper != null && Looper.myLooper() != requiredLooper) {
            throw AssertionError(
                "Wrong looper: Expected $requiredLooper, got ${Looper.myLooper()}))"
            )
        }

        val (newValue, effects) = reducer.run(value, action)
        updateValue(newValue)
        // Synchronous effect callbacks re-enter send with the updated value; receiveOn callbacks
        // must still pass the looper check.
        effects.forEach { effect -> effect.run { send(it) } }
    }
}
