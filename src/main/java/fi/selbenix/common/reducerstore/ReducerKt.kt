/*
 * Wraps a reducer so each run also yields an extra effect that never calls its callback, producing
 * no action but observing the action and the resulting value.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

fun <Value, Action> Reducer<Value, Action>.debug(f: (Action, Value) -> Unit): Reducer<Value, Action> =
    Reducer { value, action ->
        val (finalValue, effects) = run(value, action)

        val effect = Effect<Action> { f(action, finalValue) }
        // Inserted at index 0 so it runs before the reducer's own effects, which ReducerStore runs
        // in list order.
        Pair(finalValue, effects.toMutableList().apply { add(0, effect) })
    }

fun <Value, Action> Reducer<Value, Action>.logging(): Reducer<Value, Action> =
    Reducer { value, action ->
        val (finalValue, effects) = run(value, action)
        val effect = Effect<Action> {
            Log.debug(
                """Reducer run:
                |Action: $action
                |Value: $finalValue
                |------------------------------------------
                """.trimMargin()
            )
        }
        Pair(finalValue, effects.toMutableList().apply { add(0, effect) })
    }
