package fi.selbenix.common.reducerstore

/**
 * Turns a value and an action into the next value and the effects that the action starts.
 */
class Reducer<Value, Action>(val run: (Value, Action) -> Pair<Value, List<Effect<Action>>>)

/**
 * The old and new value of one store update, for observers that compare the two.
 */
data class StoreValueChange<Value>(val old: Value, val new: Value)
