/*
 * Models a side effect as a function that receives a callback and may call it with results; map,
 * compactMap and flatMap wrap run so each result is transformed before reaching the outer
 * callback.
 */
package fi.selbenix.common.reducerstore

import io.reactivex.Scheduler

class Effect<A>(val run: ((A) -> Unit) -> Unit) {

    // Results for which f returns null are dropped.
    fun <B> compactMap(f: (A) -> B?): Effect<B> =
        Effect { callback -> run { f(it)?.let { value -> callback(value) } } }

    fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> =
        Effect { callback -> run { it: A -> f(it).run(callback) } }

    fun <B> map(f: (A) -> B): Effect<B> = Effect { callback -> run { callback(f(it)) } }

    /**
     * Only the callback is scheduled; the wrapped run still executes on the caller's thread.
     */
    fun receiveOn(scheduler: Scheduler): Effect<A> = Effect { callback ->
        run { value: A -> scheduler.scheduleDirect { callback(value) } }
    }

    companion object {
        fun <Action> action(action: Action): Effect<Action> {
            // Calls the callback once, synchronously, with the given action.
            return Effect { callback -> callback(action) }
        }
    }
}
