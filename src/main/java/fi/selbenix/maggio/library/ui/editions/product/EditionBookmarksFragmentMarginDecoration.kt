/*
 * Gives bookmark grid items their spacing. A header sits at position 0 with full side and top
 * margins and half a margin below it. Bookmark cells get half-margin top and bottom insets and
 * horizontal insets shared out by column.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragmentViewType

internal class EditionBookmarksFragmentMarginDecoration(private val layoutManager: GridLayoutManager) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        parent.adapter?.run {
            // The view type is read as an ordinal into the enum, so the adapter must return values
            // that match the enum order.
            val viewType = EditionBookmarksFragmentViewType.values()[getItemViewType(position)]
            val margin = view.resources.getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing)
            when (viewType) {
                EditionBookmarksFragmentViewType.HEADER -> outRect.set(margin, margin, margin, margin / 2)
                EditionBookmarksFragmentViewType.BOOKMARK -> {
                    val spanCount = layoutManager.spanCount
                    val columnPosition = (position - 1) % spanCount // -1 because of header

                    // With margin 24 and 2 spans, column 0 gets 24 left and 12 right, and column 1
                    // gets 12 left and 24 right. The inner gap is 24, the same as the outer edges.
                    // This holds only while each bookmark fills one span.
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
