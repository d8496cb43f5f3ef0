/*
 * Adapts a Swiper.DataSource to a ViewPager and reports page appear, disappear and pan events to a
 * Swiper.Delegate. Each page view is wrapped in an Item that holds its current index. insertPage,
 * removePage and reloadData shift or invalidate those indexes, and getItemPosition reports them to
 * ViewPager when notifyDataSetChanged runs. setPrimaryItem tracks the current page and fires
 * disappear/appear pairs, but it stays silent while isInsertingOrRemovingPages is set. The current
 * page is also published on a flow that replays its latest value.
 */
package fi.selbenix.swiper

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import fi.selbenix.common.Log

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

internal class SwiperPagerAdapter(private val dataSource: Swiper.DataSource, private val delegate: Swiper.Delegate) :
    PagerAdapter(), ViewPager.OnPageChangeListener, Swiper.DataSource.Listener {
    private val items: MutableSet<Item> = HashSet()
    /**
     * Set only around notifyDataSetChanged in insertPage, removePage and notifyOfUpdateCompletion;
     * during those calls setPrimaryItem still updates currentPageIndex but fires no callbacks.
     */
    private var isInsertingOrRemovingPages = false
    /**
     * -1 means no primary page yet, and no disappear event is sent for it.
     */
    private var currentPageIndex = -1

    /**
     * With a replay of 1, a new collector gets the latest page at once; tryEmit never suspends the
     * caller.
     */
    private val pageFlow: MutableSharedFlow<Int> = MutableSharedFlow(replay = 1)
    val currentPageFlow: SharedFlow<Int> = pageFlow

    init {
        dataSource.setListener(this)
    }

    private fun postOnPageDidAppear(position: Int) {
        // With no pages, nothing is emitted or reported.
        if (count > 0) {
            pageFlow.tryEmit(position)
            delegate.onPageDidAppear(position)
        }
    }

    private fun postOnPageDidDisappear(position: Int) {
        delegate.onPageDidDisappear(position)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        if (obj !is Item) {
            return
        }
        val item = obj
        container.removeView(item.view)
        Log.debug("destroyItem: $item")
        // The data source is told which view left which position only when the item still holds a
        // view.
        item.view?.let { dataSource.onDidRemovePage(it, position) }
        items.remove(item)
    }

    override fun getCount(): Int {
        Log.verbose("")
        return dataSource.pageCount
    }

    override fun getItemPosition(obj: Any): Int {
        if (obj !is Item) {
            throw IllegalStateException()
        }
        Log.debug("object: $obj")
        // POSITION_NONE, set by removePage or reloadData, makes ViewPager destroy the page; any
        // other index moves the page to that position.
        return obj.index
    }

    fun insertPage(index: Int, shouldNotify: Boolean = true) {
        for (item in items) {
            Log.debug("insertPage before: $item")
            // Items at 2, 3 and 4 become 2, 4 and 5 after an insert at 3.
            if (item.index >= index) {
                ++item.index
            }
            Log.debug("insertPage after: $item")
        }
        // Without notification, indexes are shifted but ViewPager is not told; a later
        // notifyOfUpdateCompletion is what applies the change.
        if (!shouldNotify) {
            return
        }
        isInsertingOrRemovingPages = true
        notifyDataSetChanged()
        isInsertingOrRemovingPages = false
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val contentForPage = dataSource.getContentForPage(position, container.context)
        container.addView(contentForPage)
        val item = Item()
        item.view = contentForPage
        item.index = position
        items.add(item)
        Log.debug("instantiateItem: $item")
        return item
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        if (obj !is Item) {
            throw IllegalStateException()
        }
        Log.verbose("view = $view, item = $obj")
        val item = obj
        // An invalidated item no longer claims its view.
        return view === item.view && item.index != POSITION_NONE
    }

    /**
     * Applies indexes shifted by earlier quiet inserts or removals, with primary-page callbacks
     * muted.
     */
    fun notifyOfUpdateCompletion() {
        isInsertingOrRemovingPages = true
        notifyDataSetChanged()
        isInsertingOrRemovingPages = false
    }

    override fun onDataChanged() {
        // The flag is left unset here, so a primary-page change during this pass does fire
        // callbacks.
        notifyDataSetChanged()
    }

    /**
     * implements as part of [ViewPager.OnPageChangeListener]
     */
    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * implements as part of [ViewPager.OnPageChangeListener]
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Offset runs from 0 to 1 while panning from position toward position + 1.
        delegate.onPan(positionOffset, position, position + 1)
    }

    /**
     * implements as part of [ViewPager.OnPageChangeListener]
     */
    override fun onPageSelected(position: Int) {}
    /**
     * Invalidates every item so every page is rebuilt from the data source; the current page gets
     * a disappear event before the rebuild and an appear event after it, both at the same index.
     */
    fun reloadData() {
        for (item in items) {
            item.index = POSITION_NONE
        }
        if (currentPageIndex >= 0) {
            postOnPageDidDisappear(currentPageIndex)
        }
        notifyDataSetChanged()
        if (currentPageIndex >= 0) {
            postOnPageDidAppear(currentPageIndex)
        }
    }

    fun removePage(index: Int, shouldNotify: Boolean = true) {
        for (item in items) {
            Log.debug("removePage before: $item")
            // Removing 3 from items at 2, 3 and 4 leaves 2, POSITION_NONE and 3.
            if (item.index == index) {
                item.index = POSITION_NONE
            } else if (item.index > index) {
                --item.index
            }
            Log.debug("removePage after: $item")
        }
        if (!shouldNotify) {
            return
        }
        val currentIndex = currentPageIndex
        // Events are sent only when the current page is removed; the appear event uses
        // currentPageIndex as it stands after notifyDataSetChanged.
        val isCurrentPage = index == currentIndex
        isInsertingOrRemovingPages = true
        if (isCurrentPage) {
            postOnPageDidDisappear(currentIndex)
        }
        notifyDataSetChanged()
        if (isCurrentPage) {
            postOnPageDidAppear(currentPageIndex)
        }
        isInsertingOrRemovingPages = false
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val oldPrimaryItemIndex = currentPageIndex
        currentPageIndex = position
        Log.debug("setPrimaryItem: $position")
        // No callbacks while muted, or when the primary page has not changed.
        if (isInsertingOrRemovingPages || oldPrimaryItemIndex == position) {
            return
        }
        if (oldPrimaryItemIndex >= 0) {
            postOnPageDidDisappear(oldPrimaryItemIndex)
        }
        postOnPageDidAppear(position)
    }

    /**
     * Links a page view to its mutable position; identity-based equality lets the HashSet track
     * each instance.
     */
    internal class Item {
        var view: View? = null
        var index = 0
        override fun toString(): String {
            return "Item{" +
                "view=" + view +
                ", index=" + index +
                '}'
        }
    }
}
