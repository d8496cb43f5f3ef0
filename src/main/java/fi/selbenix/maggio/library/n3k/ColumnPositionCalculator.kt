/*
 * Assigns each styled item a row and a start column in a grid sized by the screen layouter, and
 * drops items that are not DisplayItem.Styling. Items are walked in order while a set holds the
 * columns the current row already uses. After a floated item, a later item of the same group may
 * share its row, while floated, full-width and group-opening carousel items start a new row.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FloatSide

class ColumnPositionCalculator(private val screenLayouter: ScreenLayouter) {

    /**
     * Result of a column search; newRow is true only when nothing fit, and then column 0 of a
     * fresh row is returned.
     */
    private data class ColumnPick(
        val index: Int,
        val newRow: Boolean,
    ) {
        companion object {
            val starting: ColumnPick = ColumnPick(0, true)
        }
    }

    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        val numberOfColumns = screenLayouter.getNumberOfColumns()
        val rowColumnsOccupied = mutableSetOf<Int>()

        fun markColumns(start: Int, span: Int) {
            rowColumnsOccupied += (start until (start + span))
        }

        // The return false inside all exits canFitLeft itself, so a span running past the last
        // column fails.
        fun canFitLeft(span: Int, start: Int): Boolean =
            (start until (start + span)).all { column ->
                if (column >= numberOfColumns) {
                    return false
                }
                column !in rowColumnsOccupied
            }

        fun canFitRight(span: Int, start: Int): Boolean =
            (start downTo start - span + 1).all { column ->
                if (column < 0) {
                    return false
                }
                column !in rowColumnsOccupied
            }

        // Needs a positive span, otherwise require throws. LEFT takes the lowest start that fits.
        // RIGHT scans end columns from the last one down and returns the span's left edge, so with
        // 6 free columns and span 2 it returns 4.
        fun pickColumn(side: FloatSide, span: Int): ColumnPick {
            require(span > 0)

            when (side) {
                FloatSide.LEFT -> {
                    for (startLeft in 0..<numberOfColumns) {
                        if (canFitLeft(span, startLeft)) {
                            return ColumnPick(index = startLeft, newRow = false)
                        }
                    }
                    return ColumnPick.starting
                }
                FloatSide.RIGHT -> {
                    for (startRight in (numberOfColumns - 1) downTo 0) {
                        if (canFitRight(span, startRight)) {
                            return ColumnPick(index = startRight - span + 1, newRow = false)
                        }
                    }
                    return ColumnPick.starting
                }
            }
        }

        // Starts at -1 so that the first startNewRow makes it row 0.
        var row = -1

        fun startNewRow() {
            rowColumnsOccupied.clear()
            row += 1
        }

        var previousTextFloatSide: FloatSide? = null
        return items.mapNotNull { item ->
            val displayItem = item.displayItem
            if (displayItem !is DisplayItem.Styling) {
                return@mapNotNull null
            }
            val columnSpan = displayItem.columnSpan
            val currentTextFloatSide = displayItem.float

            when {
                item.isInsideCarousel -> {
                    if (item.isFirstInGroup) {
                        startNewRow()
                    }
                    ColumnPositionedItem(item = item, startsNewRow = item.isFirstInGroup, column = 0, columnSpan = 0, row = row)
                }
                // Lets a follower of a floated item sit beside it: with 4 columns, a RIGHT span-2
                // item marks columns 2 and 3, and a next span-2 item with no float goes LEFT into
                // column 0 of the same row.
                previousTextFloatSide != null && !item.isFirstInGroup && columnSpan > 0 -> {
                    val floatSide = displayItem.float ?: FloatSide.LEFT
                    val (column, startsNewRow) = pickColumn(floatSide, span = columnSpan)
                    if (startsNewRow) {
                        startNewRow()
                    }
                    markColumns(column, columnSpan)
                    ColumnPositionedItem(item = item, startsNewRow = startsNewRow, column = column, columnSpan = columnSpan, row = row)
                }
                // The row is cleared first, so pickColumn only places the item on its side of an
                // empty row, and its newRow flag is ignored.
                currentTextFloatSide != null -> {
                    startNewRow()
                    val (column, _) = pickColumn(currentTextFloatSide, columnSpan)
                    markColumns(column, columnSpan)
                    ColumnPositionedItem(item = item, startsNewRow = true, column = column, columnSpan = columnSpan, row = row)
                }
                else -> {
                    startNewRow()
                    // A non-positive span occupies the whole row
                    markColumns(start = 0, span = columnSpan.takeIf { it > 0 } ?: numberOfColumns)
                    ColumnPositionedItem(item = item, startsNewRow = true, column = 0, columnSpan = columnSpan, row = row)
                }
            }.also {
                // Only styled items update this; skipped items leave it unchanged.
                previousTextFloatSide = displayItem.float
            }
        }
    }
}
