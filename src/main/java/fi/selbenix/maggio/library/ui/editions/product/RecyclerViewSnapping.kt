package fi.selbenix.maggio.library.ui.editions.product

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Scrolls smoothly until the item at [position] sits at the top of the list.
 */
fun RecyclerView.smoothSnapToPosition(position: Int) {
    val scroller = object : LinearSmoothScroller(context) {
        // Aligns the item's top with the list's top, rather than scrolling just enough to show it.
        override fun getVerticalSnapPreference(): Int = SNAP_TO_START
    }
    scroller.targetPosition = position
    // Without a layout manager nothing scrolls.
    layoutManager?.startSmoothScroll(scroller)
}
