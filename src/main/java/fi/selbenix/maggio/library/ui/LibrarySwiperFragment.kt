/*
 * Shows a group of library tabs in a ViewPager and hands the paging logic to a
 * LibrarySwiperViewController. create() stores the tab ids and group name in the arguments, and
 * onCreate reads the tab ids back. onCreateView then picks a layout from the navigation mode.
 * onViewCreated sets up the top bar and builds the controller, which also fixes the viewPager and
 * appBar fields used by the toolbar-margin listener. Pause, resume and tab-visibility events are
 * forwarded to the controller, with a pending flag covering visibility that arrives before the
 * controller exists.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.UIUtils
import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList

class LibrarySwiperFragment : Fragment(), TabVisibility {

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private var viewPager: ViewPager? = null
    private var appBar: AppBarLayout? = null
    /**
     * Stays null until onCreate reads the arguments; if it is still null,
     * createViewPagerViewController returns null and no controller is created.
     */
    private var tabs: List<String>? = null
    private var librarySwiperViewController: LibrarySwiperViewController? = null
    /**
     * Set when the tab became visible while no controller existed yet, so onResume can replay the
     * notification.
     */
    private var pendingOnTabDidBecomeVisible: Boolean = false
    internal val appLogoProvider: AppLogoProvider = AppLogoProvider()

    /**
     * Lets the view pager's scrolling behavior react to the app bar again, so that layout
     * depending on it (such as the delete items toolbar's bottom margin) follows page scrolls.
     */
    private fun adjustBottomToolbarMarginIfNeeded() {
        // Each early return leaves the margins untouched; the behavior is invoked by hand with the
        // app bar as its dependency, as if the app bar had moved.
        viewPager?.let { viewPager ->
            val layoutParams = viewPager.layoutParams as? CoordinatorLayout.LayoutParams ?: return
            val viewPagerParent = viewPager.parent as? CoordinatorLayout ?: return
            val appBar = appBar ?: return
            layoutParams.behavior?.onDependentViewChanged(viewPagerParent, viewPager, appBar)
        }
    }

    /**
     * Only onPageScrolled acts, and it fires repeatedly during a swipe, so the margin is
     * re-applied on every scroll step.
     */
    private val toolbarAdjustingPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) { }
        override fun onPageSelected(position: Int) { }
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            adjustBottomToolbarMarginIfNeeded()
        }
    }

    /**
     * Cleared in onDestroyView so top-bar subscriptions end with the view, and disposed in
     * onDestroy so the fragment's subscriptions are released for good.
     */
    private val disposeBag = CompositeDisposable()

    private val userProfile: UserProfile = Provider.static.userProfile

    @Suppress("ComplexMethod")
    private fun createViewPagerViewController(
        viewPager: ViewPager,
        hideHeaderOnScroll: Boolean,
    ): LibrarySwiperViewController? {
        // If any dependency is missing, the method yields null; the fragment then has no
        // controller and every forwarded lifecycle call does nothing.
        val fragmentManager = CompatUtils.getCompatFragmentManager(this) ?: return null
        val context = context ?: return null
        val tabs = tabs ?: return null
        val view = view ?: return null

        val appConfig = userProfile.appConfig
        // Without an app config, a default configuration is built with every special tab given
        // null and 0.
        val specialTabsConfiguration = appConfig?.specialTabsConfiguration
            ?: SpecialTabsConfiguration(
                SpecialTabConfig(null, 0),
                recentlyViewed = SpecialTabConfig(null, 0),
                recentlyUpdated = SpecialTabConfig(null, 0),
            )

        val slidingTabLayout = view.findViewById<SlidingTabLayout>(R.id.m_sliding_tabs)
        val menuTabNavigator = view.findViewById<MenuTabNavigator>(R.id.m_tabs_menu_drawer)
        val logoImageView = view.findViewById<ImageView>(R.id.m_app_logo)
        // The WITH_BUTTONS mode always places the logo on the left; other modes use the configured
        // position, falling back to LEFT.
        val appLogoPosition =
            if (navigationMode() == NavigationMode.WITH_BUTTONS) {
                AppLogoPosition.LEFT
            } else {
                userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
            }

        // This listener is removed again in onDestroyView.
        viewPager.addOnPageChangeListener(toolbarAdjustingPageChangeListener)
        // When hideHeaderOnScroll is set, the block moves each attached page's delete-items
        // toolbar to the given view's bottom; for example, v.bottom of 120 px gives bottomMargin
        // 120. Reassigning layoutParams makes the toolbar lay out again.
        viewPager.layoutParams = (viewPager.layoutParams as? CoordinatorLayout.LayoutParams)?.also { layoutParams ->
            val listener = if (hideHeaderOnScroll) {
                { v: View ->
                    viewPager.children.forEach { page ->
                        page.findViewById<View>(R.id.m_delete_items_toolbar)?.let { toolbar ->
                            toolbar.layoutParams = (toolbar.layoutParams as? FrameLayout.LayoutParams)
                                ?.also { it.bottomMargin = v.bottom }
                        }
                    }
                }
            } else {
                null
            }
            layoutParams.behavior = ConfigurableScrollingViewBehavior(
                context,
                viewToConfigure = viewPager,
                hideBarOnScrollBehaviorBlock = listener,
            )
        }

        // The fields are assigned only here, so adjustBottomToolbarMarginIfNeeded stays inert
        // until controller creation gets this far.
        val appBar = view.findViewById<AppBarLayout>(R.id.appbar)
            .also {
                this.viewPager = viewPager
                this.appBar = it
            }

        return LibrarySwiperViewController(
            viewPager = viewPager,
            appBar = appBar,
            localeContext = localeContext,
            tabs = tabs,
            groupName = groupIdOrDefault(arguments?.getString(TAB_GROUP_NAME_KEY)),
            userProfile = userProfile,
            fragmentManager = fragmentManager,
            context = context,
            specialTabsConfiguration = specialTabsConfiguration,
            tabNavigationControllerFactory = { adapter: LibraryPageAdapter ->
                TabNavigationController(
                    context = context,
                    slidingTabLayout = slidingTabLayout,
                    menuTabNavigator = menuTabNavigator,
                    appLogoView = logoImageView,
                    libraryPageScroller = LibraryPageScroller(viewPager, adapter),
                    appLogoPosition = appLogoPosition,
                    appLogoProvider = appLogoProvider,
                    navigationMode = navigationMode(),
                )
            },
        )
    }

    companion object {
        private const val TAB_IDS_KEY = "TAB_IDS_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * The tab ids are read back in onCreate; the group name is read when the controller is
         * built.
         */
        fun create(
            tabs: ArrayList<String>,
            tabGroup: String?,
        ): LibrarySwiperFragment = LibrarySwiperFragment().also {
            it.arguments = Bundle().apply {
                putStringArrayList(TAB_IDS_KEY, tabs)
                putString(TAB_GROUP_NAME_KEY, tabGroup)
            }
        }
    }

    /**
     * Falls back to AUTO when there is no app config or it returns no mode.
     */
    internal fun navigationMode(): NavigationMode {
        val appConfig = userProfile.appConfig
        return appConfig?.getNavigationMode() ?: NavigationMode.AUTO
    }

    /**
     * View models created through this fragment's default factory receive no creation extras, such
     * as the fragment's arguments.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabs = arguments?.getStringArrayList(TAB_IDS_KEY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val shouldUseCompactTabNavigator = resources.getBoolean(R.bool.m_use_compact_tab_navigator)

        // In AUTO mode, the compact layout is used only if the resource flag is true and a logo
        // drawable for the menu navigator exists; a true flag with a null drawable still gives the
        // full layout.
        val layoutRes = when (navigationMode()) {
            NavigationMode.AUTO -> {
                if (shouldUseCompactTabNavigator && appLogoProvider.appLogoDrawableForMenuTabNavigator != null) {
                    R.layout.m_library_swiper_compact
                } else {
                    R.layout.m_library_swiper
                }
            }
            NavigationMode.TABBED -> {
                R.layout.m_library_swiper
            }
            NavigationMode.MENU -> {
                R.layout.m_library_swiper_compact
            }
            NavigationMode.WITH_BUTTONS -> {
                R.layout.m_library_swiper_buttons
            }
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        disposeBag.clear()
        // Removing the listener and dropping the view references keeps the fragment from holding
        // the destroyed view hierarchy.
        viewPager?.removeOnPageChangeListener(toolbarAdjustingPageChangeListener)
        viewPager = null
        appBar = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Replays a visibility notification that arrived before the controller existed, ahead of
        // the controller's own onResume.
        if (pendingOnTabDidBecomeVisible) {
            onTabVisibilityChanged(true)
        }
        librarySwiperViewController?.onResume()
    }

    /**
     * A visible call with no controller only sets the pending flag, while a hidden call forwards
     * to the controller and leaves the flag as it is.
     */
    override fun onTabVisibilityChanged(isTabVisible: Boolean) {
        if (isTabVisible) {
            val controller = librarySwiperViewController
            if (controller != null) {
                controller.onSwiperDidAppear()
                pendingOnTabDidBecomeVisible = false
            } else {
                pendingOnTabDidBecomeVisible = true
            }
        } else {
            librarySwiperViewController?.onSwiperDidDisappear()
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        val appConfig = userProfile.appConfig
        // Defaults to false and drives both the top bar and the pager's scrolling behavior.
        val hideHeaderOnScroll = appConfig?.hideHeaderOnScroll ?: false

        view.findViewById<ViewGroup>(R.id.library_top_bar)?.let { topBar ->
            UIUtils.enableHideBarOnScroll(topBar, hideHeaderOnScroll, true)
        }

        // Only the buttons mode builds a configured top bar with a logo title; its miniplayer
        // subscription goes into disposeBag so it ends with the view.
        if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            val topBarConfig = userProfile.appConfig?.topBarConfig
            val logoPosition = userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
            setupTopBarInView(
                view,
                topBarConfig,
                topBarConfig.frontSectionButtons(),
                TopBarTitleMode.Logo(logoPosition),
            )
                .manageMiniplayer()
                .disposeIn(disposeBag)
        }

        val viewPager = view.findViewById<ViewPager>(R.id.m_viewpager)
        // The controller is built last, after the top bar is set up; a visibility notification
        // still pending at this point is replayed in onResume or on the next visibility change.
        librarySwiperViewController = createViewPagerViewController(
            viewPager = viewPager,
            hideHeaderOnScroll = hideHeaderOnScroll,
        )
    }
}
