/*
 * Shows one horizontally scrolling row of news items in a HorizontalScrollView that wraps a single
 * FrameLayout content view. Callers pass the item rects with setRowData, which sizes the content
 * and resets the scroll when the row index changes, and then call reloadItems. reloadItems
 * releases every current view and asks the delegate for one view per index, placing each at its
 * rect. Views live in an index-keyed map and go back to the delegate through releaseView when
 * removed. The delegate is held weakly, so once it is gone no views are requested or released.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView

import androidx.annotation.VisibleForTesting

import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.LayoutSize
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.n3k.setFrame

import java.lang.ref.WeakReference

class News3000RowScrollViewController(context: Context) {
    val scrollView: HorizontalScrollView
    private val contentView: FrameLayout
    var delegate: WeakReference<News3000RowScrollViewControllerDelegate>? = null
    @get:VisibleForTesting
    var rowIndex: Int = 0
        private set
    private var row: List<LayoutRect> = emptyList()
    /**
     * Maps each item index to the view now in contentView; a present key makes displayItem return
     * early, so one index never gets two views.
     */
    private val views: MutableMap<Int, NewsItemView> = mutableMapOf()
    private fun removeAllViews() {
        // Snapshot taken before clear(), because values is a live view of the map and would be
        // emptied with it.
        val itemsToRemove = views.values.toList()
        views.clear()
        removeViews(itemsToRemove)
    }

    private fun removeViews(viewsToRemove: Collection<NewsItemView>) {
        viewsToRemove.forEach {
            it.prepareForReuse()
            it.removeFromParent()
            delegate?.get()?.releaseView(it, this@News3000RowScrollViewController)
        }
    }

    private fun displayItem(itemIndex: Int) {
        if (views[itemIndex] != null) {
            return
        }
        val view = delegate?.get()?.viewAt(itemIndex, this)
        if (view != null) {
            // row[itemIndex] throws for an index outside the rects from the last setRowData; a
            // null view from the delegate leaves that index empty.
            view.setFrame(row[itemIndex])
            views[itemIndex] = view
            contentView.addView(view)
        }
    }

    fun prepareForReuse() {
        removeAllViews()
    }

    fun setRowData(rects: List<LayoutRect>, rowIndex: Int) {
        val normalizedRow: List<LayoutRect> = rects.normalizeYOrigin()
        this.row = normalizedRow

        // Compared before assigning, so only a new index resets the scroll and setting the same
        // row again keeps the position.
        val rowIndexChanged = rowIndex != this.rowIndex
        this.rowIndex = rowIndex

        // Folding from LayoutRect.zero, an empty row gives a zero size.
        val totalRowFrame = normalizedRow.fold(LayoutRect.zero) { totalRowFrame, nextRect ->
            totalRowFrame.union(nextRect)
        }
        // Width then grows by the first item's x, e.g. a union width of 232 with a first x of 16
        // becomes 248; an empty row adds 0.
        val contentSize = totalRowFrame.size
        // make view sized equal to the whole content
        contentSize.width += normalizedRow.getOrNull(0)?.x ?: 0.0

        setContentSize(contentSize)

        if (rowIndexChanged) {
            // reset scroll view position
            scrollView.scrollTo(0, 0)
        }
    }

    fun reloadItems() {
        removeAllViews() // remove if any left from last update
        contentView.setBackgroundColor(delegate?.get()?.scrollableBackground(this) ?: Color.TRANSPARENT)
        getVisibleIndexes().forEach {
            displayItem(it)
        }
    }

    private fun setContentSize(contentSize: LayoutSize) {
        val layoutParams = contentView.layoutParams as FrameLayout.LayoutParams
        // Width is in dp from the layout and is converted to pixels here.
        layoutParams.width = contentSize.width.dpToPixels().toInt()
        // MATCH_PARENT, so the height follows the scroll view and only the width comes from
        // the layout.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        contentView.layoutParams = layoutParams
    }

    /**
     * Returns the indices of all items in the row; every item is treated as potentially visible.
     */
    fun getVisibleIndexes(): List<Int> {
        val visibleRect = Rect()
        scrollView.getHitRect(visibleRect)
        return row.indices.toList()
    }

    fun removeFromParent() {
        (scrollView.parent as? ViewGroup)?.removeView(scrollView)
    }

    /**
     * Content starts at zero width until setRowData sizes it; clipping is off so children may draw
     * beyond their bounds.
     */
    init {
        contentView = FrameLayout(context)
        contentView.isScrollContainer = true
        contentView.clipChildren = false
        contentView.clipToPadding = false
        scrollView = HorizontalScrollView(context) // Put item into our scrollView which wraps our view
        scrollView.addView(contentView)
        scrollView.isHorizontalScrollBarEnabled = false
        // Read after addView, which assigns default params; because HorizontalScrollView is a
        // FrameLayout these are FrameLayout.LayoutParams, which the cast in setContentSize relies
        // on.
        val layoutParams = contentView.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.width = 0
        contentView.layoutParams = layoutParams
    }

    /**
     * scrollableBackground gives the content color, null meaning transparent; viewAt and
     * releaseView are the borrow and return pair for item views.
     */
    interface News3000RowScrollViewControllerDelegate {
        fun scrollableBackground(controller: News3000RowScrollViewController): Int?
        fun itemFrames(controller: News3000RowScrollViewController): List<LayoutRect>?
        fun viewAt(itemIndex: Int, controller: News3000RowScrollViewController): NewsItemView?
        fun releaseView(view: NewsItemView, controller: News3000RowScrollViewController)
    }
}
