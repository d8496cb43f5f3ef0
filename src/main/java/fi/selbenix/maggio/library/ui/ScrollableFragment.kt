package fi.selbenix.maggio.library.ui

/**
 * A page of the library that can scroll its content back to the top.
 */
interface ScrollableFragment {
    fun resetScroll()
}
