/*
 * Callbacks for box taps, character changes, going back and switching orientation.
 */
package fi.selbenix.maggio.reader.crosswords

interface PuzzleViewListener {
    fun boxTapped(boxId: String)
    fun charChanged(boxId: String, char: String)
    fun goBack()
    fun switchOrientation()
}
