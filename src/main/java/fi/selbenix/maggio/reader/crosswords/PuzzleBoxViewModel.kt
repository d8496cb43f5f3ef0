/*
 * One puzzle box, with a fixed index, id and rectangle, and a colour, focus and character that can
 * change.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Rect

class PuzzleBoxViewModel(
    val idx: Int,
    val id: String,
    val rect: Rect,
    var backgroundColor: Int,
    var hasFocus: Boolean,
    var char: String,
)
