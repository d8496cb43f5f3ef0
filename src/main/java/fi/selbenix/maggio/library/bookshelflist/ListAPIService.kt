/*
 * Wraps a ReducerStore around ListAPIReducer for one list. Each public call sends a ListAPICommand
 * to the store, which holds the current ListAPIState. Callers follow progress through events,
 * which merges reducer errors with state transitions.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.util.UUID

public class ListAPIService public constructor(
  listId: String,
  maxOperations: Int,
  networking: ListAPINetworking,
  bookshelfListParser: ListAPIParser,
  cache: ListAPICache,
  uuidSource: () -> UUID = { UUID.randomUUID() },
  looper: Looper = Looper.getMainLooper(),
  scheduler: Scheduler = UiScheduler.scheduler
) {
  private val reducer = ListAPIReducer(listId, maxOperations, networking, scheduler, uuidSource, cache, bookshelfListParser)
  private val store = ReducerStore(ListAPIState(), Reducer(reducer::reduce), looper)

  public fun getState(): ListAPIState {
    return store.currentValue
  }

  // Only transitions whose old and new states differ by data-class equality become StateUpdate
  // events, and reducer errors arrive as ServiceFailure.
  public val events: Observable<Event> = Observable.merge(
    reducer.errors.map { Event.ServiceFailure(it) },
    store.valueObservable.filter { it.old != it.new }.map { Event.StateUpdate(it.old, it.new) }
  )

  public fun update() {
    store.send(ListAPICommand.StartUpdate)
  }

  public fun add(itemId: String) {
    store.send(ListAPICommand.Add(itemId))
  }

  public fun delete(itemId: String) {
    store.send(ListAPICommand.Delete(itemId))
  }

  // Kotlin runs initializers in declaration order, so this block, placed last, sends ReadCache
  // only after reducer, store and events exist.
  init {
    store.send(ListAPICommand.ReadCache)
  }
}
