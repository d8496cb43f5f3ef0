/*
 * Serializable record holding one list entry's id string.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListAPIItem(val id: String)
