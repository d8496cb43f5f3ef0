/*
 * Turns list commands into a new state plus side effects, in the style of a reducer. Add and
 * Delete record a pending operation, build a request and return an effect that runs the network
 * call, then sends follow-up commands back into reduce to update the items and drop the pending
 * entry. StartUpdate fetches the whole list, caching the raw data before replacing the items, and
 * ReadCache rebuilds the items from that cache. Failures are not kept in state; they are pushed to
 * the errors stream, both from reduce itself and from the effect callbacks.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * uuidSource gives each pending operation its id, and maxOperations caps how many pending
 * operations the state may hold.
 */
class ListAPIReducer(
    private val listId: String,
    private val maxOperations: Int,
    private val networking: ListAPINetworking,
    private val scheduler: Scheduler = UiScheduler.scheduler,
    private val uuidSource: () -> UUID,
    private val cache: ListAPICache,
    private val bookshelfListParser: ListAPIParser,
) {
    /**
     * As a PublishSubject, it delivers a failure only to subscribers present when it is emitted;
     * nothing is replayed.
     */
    private val errorPublisher = PublishSubject.create<Failure>()

    val errors: Observable<Failure> = errorPublisher

    /**
     * Effects are only returned here, not run; whoever runs them supplies sendCommand, which feeds
     * the resulting commands back into this method.
     */
    fun reduce(
        oldState: ListAPIState,
        action: ListAPICommand
    ): Pair<ListAPIState, List<Effect<ListAPICommand>>> {
        // Work on mutable copies so the old state stays untouched
        val newState: ListAPIState =
            ListAPIState(
                oldState.items.toMutableSet(),
                oldState.operations.toMutableList()
            )
        // Commands that only change state leave this empty.
        var effects: List<Effect<ListAPICommand>> = emptyList()

        when (action) {
            is ListAPICommand.Add -> {
                val bookId = action.itemId

                val operation =
                    Operation.Add(listId, bookId, emptyMap<String, Any>())

                // The check runs before the add, so at most maxOperations are pending: with a
                // limit of 3 and 3 pending, a fourth Add publishes TooManyOperations and returns
                // the copied state unchanged.
                if (newState.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation = operation))
                    return Pair(newState, effects)
                }

                // This id is what the later RemoveOperation matches on to clear exactly this
                // entry.
                val identifier: UUID = uuidSource()

                val identifiableOperation =
                    IdentifiableOperation(operation, identifier)
                // The entry is recorded before the request is built, so it must be taken out again
                // if building fails.
                newState.operations.add(identifiableOperation)

                try {
                    val request =
                        networking.makeAddRequest(
                            operation
                        )

                    // On error the pending entry is dropped and any non-Failure throwable is
                    // wrapped as Unknown; on success SaveAdded is sent before RemoveOperation, so
                    // the item is in the set before the pending entry disappears.
                    effects = listOf(Effect { sendCommand ->
                        networking.add(operation, request)
                            .observeOn(scheduler).subscribeBy(onError = {
                                sendCommand(ListAPICommand.RemoveOperation(identifier))

                                errorPublisher.onNext((it as? Failure) ?: Failure.Unknown(
                                    operation = operation,
                                    exception = it
                                ))
                            }, onSuccess = {
                                sendCommand(ListAPICommand.SaveAdded(bookId))
                                sendCommand(ListAPICommand.RemoveOperation(identifier))
                            })
                    })
                } catch (e: Exception) {
                    // Missing authentication deletes the cached list and asks for sign-in; any
                    // other exception is only logged.
                    if (e is AuthenticationNotFoundException) {
                        cache.delete()
                        errorPublisher.onNext(Failure.AuthenticationRequired(operation = operation))
                    } else {
                        Log.warn("Error creating operation for add: ${e.message}")
                    }

                    // No effect was produced, so nothing would ever send RemoveOperation for this
                    // entry.
                    newState.operations.remove(identifiableOperation)
                }
            }

            is ListAPICommand.Delete -> {
                val bookId = action.itemId

                val operation =
                    Operation.Delete(listId, bookId)

                if (newState.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation = operation))
                    return Pair(newState, effects)
                }

                val identifier: UUID = uuidSource()

                val identifiableOperation =
                    IdentifiableOperation(operation, identifier)
                newState.operations.add(identifiableOperation)

                try {
                    val request =
                        networking.makeDeleteRequest(
                            operation
                        )

                    effects = listOf(Effect { sendCommand ->
                        networking.delete(operation, request)
                            .observeOn(scheduler).subscribeBy(onError = {
                                sendCommand(ListAPICommand.RemoveOperation(identifier))

                                errorPublisher.onNext((it as? Failure) ?: Failure.Unknown(
                                    operation = operation,
                                    exception = it
                                ))
                            }, onSuccess = {
                                sendCommand(ListAPICommand.RemoveDelete(bookId))
                                sendCommand(ListAPICommand.RemoveOperation(identifier))
                            })
                    })
                } catch (e: Exception) {
                    // Unlike Add, every exception here is only logged, including missing
                    // authentication.
                    Log.warn("Error creating operation for delete: ${e.message}")

                    newState.operations.remove(identifiableOperation)
                }
            }

            is ListAPICommand.RemoveOperation -> {
                // An id with no match leaves the list as it was.
                newState.operations.removeAll { it.id == action.operationId }
            }

            is ListAPICommand.SaveAdded -> {
                newState.items.add(ListAPIItem(action.itemId))
            }

            is ListAPICommand.RemoveDelete -> {
                // Removal matches by equality with a freshly built item, so it depends on how
                // ListAPIItem defines equals.
                newState.items.remove(ListAPIItem(action.itemId))
            }

            // A full fetch records no pending operation and is not subject to the maxOperations
            // limit.
            ListAPICommand.StartUpdate -> {
                try {
                    val request =
                        networking.makeGetAllRequest()

                    // Cache is sent before UpdateWithItems, so the stored raw data and the shown
                    // items come from the same response.
                    effects = listOf(Effect { sendCommand ->
                        networking.getAll(request = request)
                            .observeOn(scheduler).subscribeBy(onError = {
                                errorPublisher.onNext((it as? Failure) ?: Failure.Unknown(
                                    operation = Operation.GetAll,
                                    exception = it
                                ))
                            }, onSuccess = { container ->
                                sendCommand(ListAPICommand.Cache(container.rawData))
                                sendCommand(
                                    ListAPICommand.UpdateWithItems(
                                        items = container.listAPIData.mapToItem(listId = listId).toSet()
                                    )
                                )
                            })
                    })
                } catch (e: Exception) {
                    Log.warn("Error creating operation for get all: ${e.message}")

                    // When authentication is missing, the cache, the items and the pending
                    // operations are all cleared, leaving an empty state.
                    if (e is AuthenticationNotFoundException) {
                        cache.delete()
                        newState.items.clear()
                        newState.operations.clear()
                    }
                }
            }

            is ListAPICommand.Cache -> {
                // Runs synchronously inside reduce rather than as an effect.
                cache.cache(action.data)
            }

            is ListAPICommand.ReadCache -> {
                try {
                    // Only onSuccess is handled, so a failed cache read publishes no failure; the
                    // try covers only building the effect, not the later read.
                    effects = listOf(Effect { sendCommand ->
                        cache.read()
                            .observeOn(scheduler).subscribeBy(onSuccess = { rawData ->
                                val bookshelfListAPIData = bookshelfListParser.parse(rawData)
                                val bookshelfListItemIds =
                                    bookshelfListAPIData.mapToItem(listId)
                                sendCommand(
                                    ListAPICommand.UpdateWithItems(items = bookshelfListItemIds.toSet())
                                )
                            })
                    })
                } catch (e: Exception) {
                    Log.warn("Error reading cache: ${e.message}")
                }
            }

            is ListAPICommand.UpdateWithItems -> {
                // Replaces the items wholesale while keeping pending operations, so in-flight Add
                // or Delete results are applied on top afterwards.
                newState.items = action.items.toMutableSet()
            }
        }

        // The copy is returned even for commands that changed nothing, so callers always receive a
        // new state object.
        return Pair(newState, effects)
    }
}
