/*
 * A sealed hierarchy, so a when over these commands can be exhaustive. Variants carry an item id,
 * an operation UUID, raw cache text or a set of items.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

/**
 * Commands processed by the bookshelf list API.
 */
sealed class ListAPICommand {
  data class Add(val itemId: String) : ListAPICommand()
  data class RemoveOperation(val operationId: UUID) : ListAPICommand()
  data class SaveAdded(val itemId: String) : ListAPICommand()
  data class Delete(val itemId: String) : ListAPICommand()
  data class RemoveDelete(val itemId: String) : ListAPICommand()

  data class Cache(val data: String) : ListAPICommand()
  data class UpdateWithItems(val items: Set<ListAPIItem>) : ListAPICommand()

  /**
   * Commands without a payload are singleton objects.
   */
  object StartUpdate : ListAPICommand()
  object ReadCache : ListAPICommand()
}
