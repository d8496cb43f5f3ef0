/*
 * Describes one puzzle region on a page: its bounds, the boxes it holds and an optional sudoku
 * size. wordForBox starts at a box and follows neighbor indices forward, then backward, to collect
 * the ids of every box in that box's word. When the sudoku size parses, it returns only the box
 * itself.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.IntSize

class CrosswordsModel(
    @SerializedName("id") val id: String,
    @SerializedName("bounds") val bounds: ArrayList<Float>,
    @SerializedName("coordinate_space") val coordinateSpace: String,
    @SerializedName("boxes") val boxes: ArrayList<CrosswordsBoxModel>,
    @SerializedName("sudoku") private val sudokuText: String?
) {

    fun rect(): RectF = RectF(bounds[0], bounds[1], bounds[2], bounds[3])

    /**
     * sudokuText must be two integers joined by x, so "9x9" gives IntSize(9, 9). "9x9x9", "9" or a
     * non-numeric part gives null, and the text is parsed again on each call.
     */
    fun getSudoku(): SudokuModel? =
        sudokuText?.let {
            try {
                val parts = sudokuText.split("x")
                if (parts.size == 2) {
                    SudokuModel(IntSize(parts.first().toInt(), parts.last().toInt()))
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * The ids come in this order: the box itself, then the boxes ahead of it, then the boxes
     * behind it, nearest first. In a word of boxes 1-2-3, box 2 yields the ids of 2, 3, 1, which
     * is not reading order.
     */
    fun wordForBox(boxIndex: Int, orientation: CrosswordsOrientation): ArrayList<String> {
        val puzzleBoxIds = ArrayList<String>()
        val box = boxes[boxIndex]
        puzzleBoxIds.add(box.id)

        if (getSudoku() != null) {
            return puzzleBoxIds
        }

        var nextNeighbor = box.nextNeighbor(orientation)
        while (nextNeighbor != null) {
            val neighbor = boxes[nextNeighbor]
            puzzleBoxIds.add(neighbor.id)
            nextNeighbor = neighbor.nextNeighbor(orientation)
        }

        var prevNeighbor = box.prevNeighbor(orientation)
        while (prevNeighbor != null) {
            val neighbor = boxes[prevNeighbor]
            puzzleBoxIds.add(neighbor.id)
            prevNeighbor = neighbor.prevNeighbor(orientation)
        }

        return puzzleBoxIds
    }
}
