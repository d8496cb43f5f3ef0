/*
 * Called when the already selected tab is tapped again, as SlidingTabLayout does.
 */
package fi.selbenix.maggio.library.ui.view

public interface TapToScrollToTopListener {
    public fun onTapToScrollToTop()
}
