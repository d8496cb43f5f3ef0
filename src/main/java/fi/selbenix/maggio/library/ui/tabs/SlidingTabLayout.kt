/*
 * Builds one tab view per title from the TabTitleProvider into an inner TabStrip and keeps the
 * tabs in step with a ViewPager. setViewPager adds a page listener that moves the indicator,
 * scrolls the strip and restyles the tabs, and then passes each event on to the listener set by
 * setOnPageChangeListener. setTabTitleProvider, setTheme and setViewPager each rebuild the tabs,
 * so they can be called in any order. Tabs appear only once a title provider is set, and theme
 * colours and fonts apply only once a theme is set.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * Horizontal strip of tab titles over a pager. Tapping a tab selects its page, tapping the
 * selected tab scrolls that page to the top; an indicator line follows the pager's scrolling.
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr), TabNavigator {
    /**
     * Holds the tab views and draws the indicator line under them; it is the scroll view's only
     * child.
     */
    private val tabStrip = TabStrip(context)

    private var viewPager: ViewPager? = null
    private var tabTitleProvider: TabTitleProvider? = null
    private var onPageChangeListener: ViewPager.OnPageChangeListener? = null
    private var topScrollListener: TapToScrollToTopListener? = null
    private var theme: TabNavigatorTheme? = null

    init {
        isHorizontalScrollBarEnabled = false
        // Stretches the strip to the full width when the tabs together are narrower than the view.
        isFillViewport = true
        addView(tabStrip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        populateTabs()
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        topScrollListener = listener
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        this.theme = theme
        setBackgroundColor(theme.backgroundColor)
        tabStrip.indicatorPaint.color = theme.selectedIndicatorColor
        tabStrip.indicatorThickness = theme.selectedIndicatorThickness
        populateTabs()
    }

    override fun setViewPager(viewPager: ViewPager) {
        // Setting the same pager again is ignored, so its page listener is not added twice.
        if (viewPager == this.viewPager) {
            return
        }
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                tabStrip.onPageScrolled(position, positionOffset)
                // Keeps the tab being scrolled toward centred while the pager moves.
                scrollToTab(position, positionOffset)
                onPageChangeListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                updateSelection(position)
                onPageChangeListener?.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                onPageChangeListener?.onPageScrollStateChanged(state)
            }
        })
        populateTabs()
    }

    private fun populateTabs() {
        // Rebuilds from scratch; with no provider the strip is left empty.
        tabStrip.removeAllViews()
        val tabTitleProvider = tabTitleProvider ?: return
        val theme = theme
        for (position in 0 until tabTitleProvider.getCount()) {
            // A custom title view takes precedence; otherwise a centred, single-line TextView
            // shows the title text.
            val tabView = tabTitleProvider.getTitleView(position) ?: TextView(context).apply {
                text = tabTitleProvider.getTitle(position)
                gravity = Gravity.CENTER
                isSingleLine = true
            }
            // 16 dp of side padding in pixels, for example 32 px at density 2.0; the vertical
            // padding comes from the theme, or is 0 without one.
            val horizontalPadding = (16 * resources.displayMetrics.density).toInt()
            tabView.setPadding(
                horizontalPadding,
                theme?.tabBarViewTopPadding ?: 0,
                horizontalPadding,
                theme?.tabBarViewBottomPadding ?: 0
            )
            tabView.setOnClickListener {
                val viewPager = viewPager ?: return@setOnClickListener
                // Tapping the tab already shown asks the listener to scroll to the top instead of
                // changing the page; with no pager set, the tap does nothing.
                if (viewPager.currentItem == position) {
                    topScrollListener?.onTapToScrollToTop()
                } else {
                    viewPager.currentItem = position
                }
            }
            tabStrip.addView(tabView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }
        // Marks the pager's current page, or the first tab when no pager is set yet.
        updateSelection(viewPager?.currentItem ?: 0)
    }

    private fun updateSelection(selectedPosition: Int) {
        val theme = theme
        for (position in 0 until tabStrip.childCount) {
            val tabView = tabStrip.getChildAt(position)
            val selected = position == selectedPosition
            tabView.isSelected = selected
            // Without a theme only the selected state changes; colours and fonts stay as the views
            // have them.
            if (theme != null) {
                tabView.setBackgroundColor(if (selected) theme.selectionViewBackgroundColor else Color.TRANSPARENT)
                // Text style is applied only to TextView tabs, so custom title views keep their
                // own look.
                if (tabView is TextView) {
                    val style = if (selected) theme.selectedItemTitleStyle else theme.unselectedItemTitleStyle
                    tabView.setTextColor(style.color.colorForCurrentTheme(context))
                    tabView.typeface = style.typeface
                    tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSP)
                }
            }
        }
        // Snaps the indicator onto the selected tab with no offset.
        tabStrip.onPageScrolled(selectedPosition, 0f)
    }

    private fun scrollToTab(position: Int, positionOffset: Float) {
        // A position with no tab, for example before any tabs exist, skips the scroll.
        val tabView = tabStrip.getChildAt(position) ?: return
        val offset = (positionOffset * tabView.width).toInt()
        // Shifts by the scrolled fraction of the tab width, then subtracts half the free space to
        // centre the tab: tab left 300, width 100, offset 0.5 and view width 400 give scrollTo(300
        // + 50 - 150) = 200, which centres the point 400.
        scrollTo(tabView.left + offset - (width - tabView.width) / 2, 0)
    }

    private class TabStrip(context: Context) : LinearLayout(context) {
        val indicatorPaint = Paint()
        var indicatorThickness = 0f
        private var selectedPosition = 0
        private var selectionOffset = 0f

        init {
            orientation = HORIZONTAL
            // LinearLayout skips onDraw by default, and the indicator is drawn there.
            setWillNotDraw(false)
        }

        fun onPageScrolled(position: Int, positionOffset: Float) {
            selectedPosition = position
            selectionOffset = positionOffset
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // With no tab at the position, no indicator is drawn.
            val selectedTab = getChildAt(selectedPosition) ?: return
            var left = selectedTab.left.toFloat()
            var right = selectedTab.right.toFloat()
            val nextTab = getChildAt(selectedPosition + 1)
            // While scrolling, both edges move toward the next tab's edges by the offset: left 0
            // and right 100, next tab 100 to 180, offset 0.25 give 25 to 120. On the last tab
            // there is no next tab, and the line stays put.
            if (selectionOffset > 0f && nextTab != null) {
                left += selectionOffset * (nextTab.left - left)
                right += selectionOffset * (nextTab.right - right)
            }
            // The line runs along the strip's bottom edge and is indicatorThickness pixels tall.
            canvas.drawRect(left, height - indicatorThickness, right, height.toFloat(), indicatorPaint)
        }
    }
}
