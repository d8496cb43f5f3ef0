/*
 * Holds the on-screen state of a crossword grid: a scaled rectangle, highlight colour, focus flag
 * and typed character for each active box, keyed by box id. The constructor scales the puzzle and
 * box rectangles once. After that, the tap, activation, character and focus methods change the
 * shared box map and orientation in place and return the same instance. Activating a box first
 * clears every highlight, then colours the word through it in the current orientation and marks
 * only that box as focused. fillState and setFillState export and restore the typed characters.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Color
import android.graphics.Rect
import android.text.InputType
import kotlin.math.roundToInt

class PuzzleViewModel(
    private val puzzle: CrosswordsModel,
    private val scale: Float
) {
    private val focusBoxColor = Color.argb(128, 255, 255, 0)
    private val activeRowBoxColor = Color.argb(128, 211, 211, 211)

    /**
     * A puzzle with a sudoku gets a numeric keyboard; any other puzzle gets a text keyboard.
     */
    val inputType: Int = if (puzzle.getSudoku() == null) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_NUMBER
    var orientation : CrosswordsOrientation = CrosswordsOrientation.HORIZONTAL
    val backgroundColor = Color.TRANSPARENT
    val rect: Rect
    val boxViewModels = hashMapOf<String, PuzzleBoxViewModel>()

    init {
        val puzzleRect = puzzle.rect()
        // Each edge is scaled and rounded on its own, so a left edge of 10.4 at scale 2 becomes
        // 21.
        rect = Rect(
            (puzzleRect.left * scale).roundToInt(),
            (puzzleRect.top * scale).roundToInt(),
            (puzzleRect.right * scale).roundToInt(),
            (puzzleRect.bottom * scale).roundToInt(),
        )

        createBoxViewModels()
    }

    private fun clearFocus() {
        for (box in boxViewModels.values) {
            box.backgroundColor = Color.TRANSPARENT
            box.hasFocus = false
        }
    }

    private fun createBoxViewModels() {
        // Inactive boxes get no view model, so later lookups by their ids find nothing and are
        // skipped; idx keeps the position in puzzle.boxes that wordForBox expects.
        puzzle.boxes.forEachIndexed { index, item ->
            if (item.active) {
                val rect = item.rect()
                val boxRect = Rect(
                                    (rect.left * scale).roundToInt(),
                                    (rect.top * scale).roundToInt(),
                                    (rect.right * scale).roundToInt(),
                                    (rect.bottom * scale).roundToInt(),
                                )

                val puzzleBoxViewModel = PuzzleBoxViewModel(
                    idx = index,
                    id = item.id,
                    rect = boxRect,
                    backgroundColor = Color.TRANSPARENT,
                    hasFocus = false,
                    char = "",
                )
                boxViewModels[item.id] = puzzleBoxViewModel
            }
        }
    }

    /**
     * Covers active boxes only, with an empty string for boxes not yet filled.
     */
    fun fillState(): Map<String, String> {
        return boxViewModels.map { (id, boxView) ->
            Pair(id, boxView.char)
        }.toMap()
    }

    /**
     * Activation focuses at most one box, so the first match is the focused one; null before any
     * activation or after modelWithNoFocus.
     */
    fun getActiveBoxView() : PuzzleBoxViewModel? {
        for (box in boxViewModels.values) {
            if (box.hasFocus) {
                return box
            }
        }

        return null
    }

    fun modelWithBoxActivated(boxId: String) : PuzzleViewModel {
        val activeBox = boxViewModels[boxId]
        // An unknown id leaves all highlighting as it was.
        if (activeBox == null)
            return this

        // Removes the previous word's colours so that only one word is highlighted at a time.
        clearFocus()

        val activeRow = puzzle.wordForBox(activeBox.idx, orientation)
        for (boxId in activeRow) {
            // Ids in the word that have no view model, such as inactive boxes, are skipped.
            val box = boxViewModels[boxId] ?: continue
            if (boxId == activeBox.id) {
                box.backgroundColor = focusBoxColor
                box.hasFocus = true
            }
            else {
                box.backgroundColor = activeRowBoxColor
            }
        }

        return this
    }

    fun modelWithBoxTapped(boxId: String) : PuzzleViewModel {
        // An unknown id falls through to modelWithBoxActivated, which returns without changes.
        val currentTappedBox = boxViewModels[boxId] ?: return modelWithBoxActivated(boxId)

        // Tapping the box that already has focus flips the orientation before reactivating, so a
        // second tap on it switches between the across and down words.
        if (currentTappedBox.hasFocus) {
            orientation = if (orientation == CrosswordsOrientation.VERTICAL)
                CrosswordsOrientation.HORIZONTAL
            else
                CrosswordsOrientation.VERTICAL
        }

        modelWithBoxActivated(boxId)

        return this
    }

    fun modelWithCharChange(boxId: String, char: String) : PuzzleViewModel {
        // Ids with no view model are ignored.
        boxViewModels[boxId]?.char = char

        return this
    }

    fun modelWithNoFocus() : PuzzleViewModel {
        clearFocus()

        return this
    }

    fun setFillState(state: Map<String, String>) {
        for (boxView in boxViewModels) {
            // Boxes missing from state are reset to empty, so a partial map clears the other
            // boxes.
            boxView.value.char = state[boxView.key] ?: ""
        }
    }
}
