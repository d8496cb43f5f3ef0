/*
 * Sets spacing for a grid whose first item is a header. The header gets the full margin on three
 * sides and half below it. Each edition cell gets half margins above and below, plus left and
 * right insets split by column so that every gap between cells equals the margin.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragmentViewType

internal class DownloadedEditionsFragmentMarginDecoration(private val layoutManager: GridLayoutManager) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        parent.adapter?.run {
            // The adapter's view type is used as an index into the enum values, so it must equal
            // the enum ordinal.
            val viewType = DownloadedEditionsFragmentViewType.values()[getItemViewType(position)]
            val margin = view.resources.getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing)
            when (viewType) {
                DownloadedEditionsFragmentViewType.HEADER -> outRect.set(margin, margin, margin, margin / 2)
                DownloadedEditionsFragmentViewType.EDITION -> {
                    val spanCount = layoutManager.spanCount
                    val columnPosition = (position - 1) % spanCount // -1 because of header

                    // With margin 30 and 3 spans, position 5 is column 1 and gets 20 left and 20
                    // right. Column 0 gets 30 and 10, and column 2 gets 10 and 30, so every gap
                    // adds up to 30.
                    outRect.left = margin - columnPosition * margin / spanCount
                    outRect.right = (columnPosition + 1) * margin / spanCount
                    outRect.top = margin / 2
                    outRect.bottom = margin / 2
                }
                else -> {}
            }
        }
    }
}
