/*
 * Groups column width, separator and sides values as doubles.
 */
package fi.selbenix.maggio.library.n3k

data class Columns(
    val width: Double,
    val separator: Double,
    val sides: Double,
)
