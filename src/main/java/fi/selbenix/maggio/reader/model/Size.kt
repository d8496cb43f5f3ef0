/*
 * Immutable width and height pair; as a data class it compares by value.
 */
package fi.selbenix.maggio.reader.model

data class Size(val width: Int, val height: Int)
