/*
 * Computes the spacing around each springboard grid item as RecyclerView lays it out. The item's
 * view type picks the spacing rule. For grid cells, the column and row come from the item's
 * position inside its own sub-adapter of the ConcatAdapter, not from its global position, so every
 * section starts again at column zero. View types not handled here keep their offsets unchanged.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragmentViewType

class SpringboardMarginDecoration(
    private val layoutManager: GridLayoutManager
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Section positions exist only with a ConcatAdapter, so with any other adapter no offsets
        // are set.
        val concatAdapter = parent.adapter as? ConcatAdapter ?: return
        val childAdapterPosition = parent.getChildAdapterPosition(view)
        if (childAdapterPosition == RecyclerView.NO_POSITION) return
        val childViewHolder = parent.getChildViewHolder(view)
        val itemViewType = parent.adapter?.getItemViewType(childAdapterPosition) ?: return
        var sectionPosition = RecyclerView.NO_POSITION
        val adapters = concatAdapter.adapters
        // Keeps the first sub-adapter that reports a position other than NO_POSITION for this
        // holder; if none does, sectionPosition stays NO_POSITION.
        for (adapter in adapters) {
            sectionPosition =
                concatAdapter.findRelativeAdapterPositionIn(adapter, childViewHolder, childAdapterPosition)
            if (sectionPosition != RecyclerView.NO_POSITION) {
                break
            }
        }
        val gridViewGridGap = view.resources.getDimensionPixelSize(R.dimen.m_springboard_grid_view_spacing)
        when (EditionsSpringboardFragmentViewType.values()[itemViewType]) {
            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER -> {
                val halfGap = gridViewGridGap / 2
                outRect.set(gridViewGridGap, halfGap, gridViewGridGap, halfGap)
            }
            EditionsSpringboardFragmentViewType.PRODUCT -> {
                val spanCount = layoutManager.spanCount
                val column = sectionPosition % spanCount
                val row = sectionPosition / spanCount

                // Every cell gives up the same total width, gap + gap/spanCount, and a cell's
                // right plus its neighbour's left add up to one gap: with gap 30 and spanCount 3,
                // columns 0, 1 and 2 get left/right of 30/10, 20/20 and 10/30.
                outRect.left = gridViewGridGap - column * gridViewGridGap / spanCount
                outRect.right = (column + 1) * gridViewGridGap / spanCount
                // The first row gets a full gap above it; later rows get half, which adds to the
                // half-gap bottom of the row above to make one gap.
                outRect.top = if (row == 0)  gridViewGridGap else gridViewGridGap / 2
                outRect.bottom = gridViewGridGap / 2
            }
            EditionsSpringboardFragmentViewType.EDITION -> {
                val spanCount = layoutManager.spanCount
                val column = (sectionPosition - 1) % spanCount // -1 for the section header
                outRect.left = gridViewGridGap - column * gridViewGridGap / spanCount
                outRect.right = (column + 1) * gridViewGridGap / spanCount
                outRect.top = gridViewGridGap / 2
                outRect.bottom = gridViewGridGap / 2
            }
            else -> {}
        }
    }
}
