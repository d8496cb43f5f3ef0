package fi.selbenix.maggio.library.ui.view

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.ScrollableFragment

/**
 * Scrolls the page that the pager currently shows back to its top.
 */
class LibraryPageScroller(
    private val viewPager: ViewPager,
    private val adapter: LibraryPageAdapter,
) {
    /**
     * A missing fragment, or one that isn't a ScrollableFragment, is left as it is.
     */
    fun scrollCurrentPageToTop() {
        (adapter.getFragmentAt(viewPager.currentItem) as? ScrollableFragment)?.resetScroll()
    }
}
