/*
 * Serializable map from list id to items; an unknown list id yields an empty list.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListAPIData(val data: Map<String, List<ListAPIItem>>) {
  fun mapToItem(listId: String): List<ListAPIItem> {
    return data.get(listId) ?: listOf<ListAPIItem>()
  }
}
