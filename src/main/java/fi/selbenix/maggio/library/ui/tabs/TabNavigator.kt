package fi.selbenix.maggio.library.ui.tabs

import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * A view that shows the pager's tabs and lets the user switch between them.
 */
interface TabNavigator {
    /**
     * Gets the pager's page events after the navigator has updated its own tabs.
     */
    fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener)

    fun setTabTitleProvider(tabTitleProvider: TabTitleProvider)

    /**
     * Called when the already selected tab is tapped again.
     */
    fun setTapToScrollToTopListener(listener: TapToScrollToTopListener)

    fun setTheme(theme: TabNavigatorTheme)

    fun setViewPager(viewPager: ViewPager)
}
