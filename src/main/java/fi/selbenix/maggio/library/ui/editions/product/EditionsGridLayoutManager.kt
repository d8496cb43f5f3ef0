/*
 * Lays out a grid whose column count is the RecyclerView width divided by a target cell width,
 * rounded down and clamped to 2 through 5, recomputed before each layout pass.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import kotlin.math.floor

class EditionsGridLayoutManager(context: Context) : GridLayoutManager(context, 1) {
    private val targetWidth = context.resources.getDimensionPixelSize(R.dimen.m_editions_grid_cell_target_width)
    private fun updateSpanCount() {
        // For example, 1080 px / 300 px floors to 3 columns, and a width of 0 before measuring
        // gives 0, which is raised to 2.
        spanCount = (floor(width.toFloat() / targetWidth).toInt())
                .coerceAtLeast(2)
                .coerceAtMost(5)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        updateSpanCount()
        super.onLayoutChildren(recycler, state)
    }
}
