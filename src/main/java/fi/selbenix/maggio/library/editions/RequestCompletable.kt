package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class RequestCompletable(val edition: Edition?, private val scope: CoroutineScope) {
    /**
     * No replay or buffer: only collectors subscribed at the time of complete() receive the
     * signal.
     */
    private val mutableCompletedFlow = MutableSharedFlow<Unit>()
    val completedFlow: SharedFlow<Unit> = mutableCompletedFlow.asSharedFlow()

    fun complete() {
        // The flow has no buffer, so tryEmit could drop the value; emit from a coroutine instead
        scope.launch {
            // emit suspends until every current subscriber has received the value; with no
            // subscribers it returns at once and the signal is lost.
            mutableCompletedFlow.emit(Unit)
        }
    }
}
