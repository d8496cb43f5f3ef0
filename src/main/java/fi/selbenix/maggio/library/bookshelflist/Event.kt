/*
 * Events from the list API: a state transition with old and new states, or a failure.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Event {
    data class StateUpdate(val old: ListAPIState, val new: ListAPIState) : Event()
    data class ServiceFailure(val error: Failure) : Event()
}
