/*
 * Pairs parsed list API data with a raw string held alongside it.
 */
package fi.selbenix.maggio.library.bookshelflist

data class ListAPIDataContainer(val listAPIData: ListAPIData, val rawData: String)
