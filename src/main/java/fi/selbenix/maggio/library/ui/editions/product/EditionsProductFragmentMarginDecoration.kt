/*
 * Gives each item of a product's editions grid its spacing, chosen by the item's view type.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

/**
 * Full-width rows (the latest edition and the section headers) get the whole margin; editions
 * spread the grid spacing over their columns as the other edition grids do.
 */
internal class EditionsProductFragmentMarginDecoration(private val layoutManager: GridLayoutManager) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Views being added or removed may have no adapter position; their offsets are left as
        // they are.
        if (position == RecyclerView.NO_POSITION) return
        val viewType = parent.adapter?.getItemViewType(position) ?: return
        val margin = view.resources.getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing)
        if (viewType == EditionsProductFragmentViewType.EDITION.ordinal) {
            val spanCount = layoutManager.spanCount
            val columnPosition = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
            // With margin 12 and 3 columns, left and right come to 12/4, 8/8 and 4/12, so every
            // gap between cells and each outer edge comes to 12.
            outRect.left = margin - columnPosition * margin / spanCount
            outRect.right = (columnPosition + 1) * margin / spanCount
            outRect.top = margin / 2
            outRect.bottom = margin / 2
        } else {
            // Half a bottom margin plus an edition row's half top margin makes one full gap.
            outRect.set(margin, margin, margin, margin / 2)
        }
    }
}
