/*
 * Carries a sudoku's grid size; a puzzle that has one gets numeric input in PuzzleViewModel.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.IntSize

data class SudokuModel (
    val size : IntSize
) {
}
