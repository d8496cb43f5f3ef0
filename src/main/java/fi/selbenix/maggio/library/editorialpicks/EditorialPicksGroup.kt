/*
 * Pairs a title with the list of EditorialPick entries grouped under it.
 */
package fi.selbenix.maggio.library.editorialpicks

data class EditorialPicksGroup(
	val title: String,
	val items: List<EditorialPick>
)
