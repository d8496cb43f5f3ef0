/*
 * Width and height as whole numbers, such as a display's pixels.
 */
package fi.selbenix.common

data class IntSize(val width: Int, val height: Int)
