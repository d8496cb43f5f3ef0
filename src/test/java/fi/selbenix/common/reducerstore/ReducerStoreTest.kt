/*
 * Checks ReducerStore with an Int counter reducer. When an Add pushes the value above 10, the
 * reducer also returns an effect that sends Reset. The recorded changes show that effect's change
 * published after the change that caused it. A second test sends from a plain thread: the send
 * fails with an AssertionError and the value stays at 0.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReducerStoreTest {
    private sealed class Action {
        data class Add(val amount: Int) : Action()
        object Reset : Action()
    }

    /** Adding past 10 starts an effect that resets the counter. */
    private val reducer = Reducer<Int, Action> { value, action ->
        when (action) {
            is Action.Add -> (value + action.amount).let { it to if (it > 10) listOf(Effect.action<Action>(Action.Reset)) else emptyList() }
            Action.Reset -> 0 to emptyList()
        }
    }

    @Test
    fun actionsAndTheirEffectsUpdateValueInOrder() {
        // The store is bound to the main looper, and send is expected to run on it.
        val store = ReducerStore(0, reducer, Looper.getMainLooper())
        val changes = mutableListOf<StoreValueChange<Int>>()
        store.valueObservable.subscribe { changes.add(it) }

        store.send(Action.Add(4))
        store.send(Action.Add(8))

        assertEquals(0, store.currentValue)
        // Each change is an old/new pair, and the pairs chain: 0 to 4, 4 to 12, then the effect's
        // 12 to 0.
        assertEquals(listOf(StoreValueChange(0, 4), StoreValueChange(4, 12), StoreValueChange(12, 0)), changes)
    }

    @Test
    fun sendFromAnotherLooperFails() {
        val store = ReducerStore(0, reducer, Looper.getMainLooper())
        var error: Throwable? = null
        // The error is caught inside the thread and rethrown on the test thread, so assertThrows
        // can check its type.
        val thread = Thread { error = runCatching { store.send(Action.Add(1)) }.exceptionOrNull() }
        thread.start()
        thread.join()

        assertThrows(AssertionError::class.java) { throw error!! }
        assertEquals(0, store.currentValue)
    }
}
