/*
 * A ViewPager whose adapter wraps the given data source and delegate and also listens for page
 * changes. Inserts and removals reach the adapter without notification, so a batch of changes must
 * be followed by notifyOfUpdateCompletion before the pager shows them. Swiping can be switched
 * off, and then the pager neither intercepts nor handles touches.
 */
package fi.selbenix.swiper

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.flow.SharedFlow

/**
 * The pager that shows the pages of [Swiper.DataSource]; page changes are applied quietly and
 * shown by [notifyOfUpdateCompletion].
 */
@SuppressLint("ViewConstructor")
class SwiperView(context: Context, dataSource: Swiper.DataSource, delegate: Swiper.Delegate) : ViewPager(context), Swiper {
    private val pagerAdapter = SwiperPagerAdapter(dataSource, delegate)
    private var swipeEnabled = true

    val currentPageFlow: SharedFlow<Int>
        get() = pagerAdapter.currentPageFlow

    init {
        adapter = pagerAdapter
        addOnPageChangeListener(pagerAdapter)
    }

    /**
     * Inserts in ascending order, so each index refers to the sequence after the earlier inserts
     * in the range.
     */
    fun insertPagesQuietly(indexes: IntRange) {
        for (index in indexes) {
            pagerAdapter.insertPage(index, shouldNotify = false)
        }
    }

    fun removePageQuietly(index: Int) {
        pagerAdapter.removePage(index, shouldNotify = false)
    }

    fun notifyOfUpdateCompletion() {
        pagerAdapter.notifyOfUpdateCompletion()
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    /**
     * With swiping off, touches pass through to the page views instead.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = swipeEnabled && super.onInterceptTouchEvent(event)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = swipeEnabled && super.onTouchEvent(event)

    override fun getCurrentPage(): Int = currentItem

    override fun setCurrentPage(page: Int, animated: Boolean) {
        setCurrentItem(page, animated)
    }
}
