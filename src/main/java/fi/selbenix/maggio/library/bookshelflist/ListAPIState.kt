/*
 * Holds a list's stored items and its queue of pending operations, and computedItems merges the
 * two without changing either.
 */
package fi.selbenix.maggio.library.bookshelflist

public data class ListAPIState public constructor(
  public var items: MutableSet<ListAPIItem> = mutableSetOf(),
  public val operations: MutableList<IdentifiableOperation> = mutableListOf()
) {
  // Stored items with the pending operations applied on top.
  public val computedItems: Set<ListAPIItem>
    get() {
      // Operations are replayed on a copy in queue order, so later ones win: items {a} with [Add
      // b, Delete a] gives {b}, and GetAll changes nothing.
      val items = items.toMutableSet()

      for (identifiableOperation in operations) {
        when (val operation = identifiableOperation.operation) {
          is Operation.Add -> items.add(ListAPIItem(operation.item))
          is Operation.Delete -> items.remove(ListAPIItem(operation.item))
          is Operation.GetAll -> Unit
        }
      }

      return items
    }
}
