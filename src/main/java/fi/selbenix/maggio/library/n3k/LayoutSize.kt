/*
 * Mutable width and height pair, as returned by LayoutRect.size.
 */
package fi.selbenix.maggio.library.n3k

data class LayoutSize(
    var width: Double,
    var height: Double,
)
