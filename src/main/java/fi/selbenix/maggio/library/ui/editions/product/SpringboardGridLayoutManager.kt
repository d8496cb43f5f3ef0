/*
 * Sets the grid's column count at the start of every layout pass. The count comes from the
 * springboard config for the device-size string resource. When no config entry applies, it is
 * derived from the current width and a target cell width.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.R
import kotlin.math.floor

internal class SpringboardGridLayoutManager(
    private val context: Context,
    private val springboardConfig: SpringboardConfig
) : GridLayoutManager(context, 1) {

    private val targetWidth: Int = context.resources.getDimensionPixelSize(R.dimen.m_editions_grid_cell_target_width)

    private fun updateSpanCount() {
        val columnsCount = when (context.resources.getString(R.string.device_size)) {
            "large_landscape" -> springboardConfig.columnsLargeLandscape
            "large_portrait" -> springboardConfig.columnsLargePortrait
            "compact" -> springboardConfig.columnsCompactPortrait
            else -> null
        }
        // Fallback: the width divided by the target width, floored and clamped to 2..5. Example:
        // 1000px / 300px gives 3.
        spanCount = columnsCount ?: width.toFloat().let { width ->
            floor(width / targetWidth).toInt().let { minCount ->
                minCount.coerceAtLeast(2).coerceAtMost(5)
            }
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        // Runs before the superclass layout so children are placed with the fresh count.
        updateSpanCount()
        super.onLayoutChildren(recycler, state)
    }
}
