/*
 * Connects whichever tab navigator the screen has to a ViewPager, a title provider, a page
 * listener and a theme built from the UI configuration. The sliding tab layout takes precedence,
 * and the menu navigator is used only when there is no sliding layout. Construction sets up the
 * app logo right away. With a sliding layout, adjustAppLogo gets the logo view and page scroller.
 * Otherwise the menu navigator gets its logo drawable, uncolorized. Callers then call setup, which
 * themes the navigator before giving it the title provider, the pager and the listeners, and
 * routes title taps to libraryPageScroller.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import fi.selbenix.common.Helpers

import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.tabs.TabNavigator
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener
import fi.selbenix.maggio.library.util.UIUtils

class TabNavigationController(
    private val context: Context,
    private val slidingTabLayout: SlidingTabLayout?,
    private val menuTabNavigator: MenuTabNavigator?,
    private val appLogoView: ImageView?,
    private val libraryPageScroller: LibraryPageScroller?,
    private val appLogoPosition: AppLogoPosition,
    private val appLogoProvider: AppLogoProvider,
    private val navigationMode: NavigationMode?,
) {

    /**
     * Runs during construction, so the menu navigator already holds its logo when setup later
     * calls setTabTitleProvider, whose first showTitle(0) displays that logo.
     */
    init {
        configureUI()
    }

    private fun configureUI() {
        // Branches on the same precedence as getNavigator, so the logo is set up for the navigator
        // that setup will actually drive.
        if (slidingTabLayout != null) {
            adjustAppLogo(
                context,
                appLogoView,
                appLogoProvider,
                navigationMode,
                appLogoPosition,
                libraryPageScroller
            )
        } else {
            // If the provider has no menu drawable, nothing is stored, and position 0 of the menu
            // navigator shows an empty image.
            appLogoProvider.appLogoDrawableForMenuTabNavigator?.let { drawable ->
                menuTabNavigator?.setAppLogo(drawable, colorizeAppLogo = false)
            }
        }
    }

    /**
     * The Elvis operator returns the sliding layout when both are present, and null when neither
     * is, in which case every navigator call below is skipped.
     */
    private fun getNavigator(): TabNavigator? = slidingTabLayout ?: menuTabNavigator

    /**
     * Both themes share colors, indicator thickness and title styles and differ only in padding.
     * WITH_BUTTONS uses a fixed 14 dp top and bottom and ignores noBottomPadding and the
     * configured values, while any other mode, including null, uses the configured paddings.
     */
    private fun getNavigatorTheme(
        configuration: UiConfiguration,
        noBottomPadding: Boolean
    ): TabNavigatorTheme {
        val colors: ColorConfiguration = configuration.colorsConfiguration
        if (navigationMode == NavigationMode.WITH_BUTTONS) {
            return TabNavigatorTheme(
                backgroundColor = colors.colorTabBarBackground.colorForCurrentTheme(context),
                selectedIndicatorColor =
                colors.colorTabBarIndicator.colorForCurrentTheme(context),
                selectedIndicatorThickness = Helpers.convertDpToPixels(context, configuration.tabBarSelectedIndicatorHeight),
                selectionViewBackgroundColor =
                configuration.colorsConfiguration.selectionViewBackgroundColor
                    .colorForCurrentTheme(context),
                selectedItemTitleStyle = configuration.appUiConfiguration.tabBarSelectedItemTitleStyle,
                unselectedItemTitleStyle = configuration.appUiConfiguration.tabBarUnselectedItemTitleStyle,
                tabBarViewTopPadding = UIUtils.convertDpToPixels(context, 14),
                tabBarViewBottomPadding = UIUtils.convertDpToPixels(context, 14),
            )
        }

        return TabNavigatorTheme(
            backgroundColor = colors.colorTabBarBackground.colorForCurrentTheme(context),
            selectedIndicatorColor = colors.colorTabBarIndicator.colorForCurrentTheme(context),
            selectedIndicatorThickness = Helpers.convertDpToPixels(context, configuration.tabBarSelectedIndicatorHeight),
            selectionViewBackgroundColor =
            configuration.colorsConfiguration.selectionViewBackgroundColor
                .colorForCurrentTheme(context),
            selectedItemTitleStyle = configuration.appUiConfiguration.tabBarSelectedItemTitleStyle,
            unselectedItemTitleStyle = configuration.appUiConfiguration.tabBarUnselectedItemTitleStyle,
            tabBarViewTopPadding = UIUtils.convertDpToPixels(context, configuration.appUiConfiguration.tabBarViewTopPaddingDP),
            tabBarViewBottomPadding =
            if (noBottomPadding) 0 else UIUtils.convertDpToPixels(context, configuration.appUiConfiguration.tabBarViewBottomPaddingDP),
        )
    }

    fun setTabBarVisible(visible: Boolean) {
        // Only the sliding layout is hidden; the menu navigator's visibility is never changed
        // here.
        slidingTabLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setViewPager(viewPager: ViewPager) {
        // The menu navigator ignores a pager it already holds, so calling this again with the same
        // pager adds no second title listener.
        getNavigator()?.setViewPager(viewPager)
    }

    fun setup(
        titleProvider: TabTitleProvider,
        viewPager: ViewPager,
        onPageChangeListener: ViewPager.OnPageChangeListener,
        uiConfig: UiConfiguration,
        noBottomPadding: Boolean
    ) {
        // The theme goes first, because the calls that follow rely on the navigator's views being
        // styled and the menu navigator's colorize flag already set.
        val navigatorTheme = getNavigatorTheme(uiConfig, noBottomPadding)
        getNavigator()?.setTheme(navigatorTheme)

        getNavigator()?.setTabTitleProvider(titleProvider)

        // The pager must be set before the page listener below: the menu navigator registers that
        // listener on its stored pager and skips registration while none is stored.
        getNavigator()?.setViewPager(viewPager)

        getNavigator()?.setOnPageChangeListener(onPageChangeListener)

        // Tapping the title scrolls the current page to the top; without a page scroller, the tap
        // does nothing.
        getNavigator()?.setTapToScrollToTopListener(object : TapToScrollToTopListener {
            override fun onTapToScrollToTop() {
                libraryPageScroller?.scrollCurrentPageToTop()
            }
        })
    }
}
