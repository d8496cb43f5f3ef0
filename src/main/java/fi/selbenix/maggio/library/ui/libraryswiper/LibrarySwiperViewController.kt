/*
 * Connects one ViewPager to a LibraryPageAdapter for a single swiper group and keeps the selected
 * page in step with tab configuration updates, front tab changes and scroll requests. The init
 * block builds the adapter and sets it on the pager. It then creates a TabConfigurationProvider
 * holding a weak reference to this listener and sets up the tab navigation controller. Last, it
 * registers a FrontTabTracker for the group and adds the page listeners. The last selected page is
 * kept per group name in a companion map shared by all instances. The host calls onResume/onPause
 * and onSwiperDidAppear/onSwiperDidDisappear to register this scroller and toggle visibility
 * reporting.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.ui.AutomaticNavigationController
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.SwiperScroller
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.util.LocaleContext
import java.lang.ref.WeakReference
import java.util.UUID

public class LibrarySwiperViewController(
    private val viewPager: ViewPager,
    private val appBar: AppBarLayout,
    private val localeContext: LocaleContext,
    private val tabs: List<String>,
    private val groupName: String,
    private val userProfile: UserProfile,
    fragmentManager: FragmentManager,
    private val context: Context,
    private val specialTabsConfiguration: SpecialTabsConfiguration,
    tabNavigationControllerFactory: (LibraryPageAdapter) -> TabNavigationController?
) : TabConfigurationProvider.UpdateListener, FrontTabTracker.Listener, SwiperScroller {

    /**
     * Fed by page selection, swiper visibility and configuration updates, so it always sees the
     * current tab, visibility and configuration together.
     */
    private val sectionFrontSelectionReporter = SectionFrontSelectionReporter(tabs, Provider.static.sectionFrontVisibilityTracker)

    /**
     * This listener is handed to the tab navigation controller rather than added to the pager
     * here.
     */
    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            sectionFrontSelectionReporter.setSelectedTab(position)
            // Storing the position in the companion map lets a later controller for the same group
            // restore this page in init.
            selectedPagePosition[groupName] = position
            appBar.setExpanded(true)
        }
    }

    private var tabNavigationController: TabNavigationController? = null
    private lateinit var libraryPageAdapter: LibraryPageAdapter
    private lateinit var libraryViewPagerEventWriter: LibraryViewPagerEventWriter
    private lateinit var tabConfigurationProvider: TabConfigurationProvider
    /**
     * Starts as all tabs and is narrowed by onTabConfigurationUpdated; onFrontTabChanged maps tab
     * ids to pager indexes through it.
     */
    private var visibleTabs: List<String> = tabs

    init {
        // A -1 sentinel means nothing selected yet. An existing entry from an earlier instance is
        // kept so it can be restored below.
        if (!selectedPagePosition.containsKey(groupName)) {
            selectedPagePosition[groupName] = -1
        }

        libraryPageAdapter = LibraryPageAdapter(
            localeContext,
            fragmentManager,
            context,
            object : LibraryPageAdapter.Callbacks {
                // When the pages are reset, the stored position is cleared and the pager jumps to
                // the first page without animation, so a stale index is not restored later.
                override fun onPagesChanged(shouldReset: Boolean) {
                    tabNavigationController?.setViewPager(viewPager)
                    if (shouldReset) {
                        selectedPagePosition.set(groupName, -1)
                        viewPager.setCurrentItem(0, false)
                    }
                }
            },
            groupName,
            userProfile.getAppConfig()?.isEditionsSdkEnabled ?: false
        )

        // The adapter must be set before tabTitleProvider() runs below, because with two or more
        // tabs it returns the adapter's title provider.
        viewPager.setAdapter(libraryPageAdapter)

        tabConfigurationProvider = TabConfigurationProvider(userProfile, WeakReference(this), tabs)
        tabNavigationController = tabNavigationControllerFactory(libraryPageAdapter)
        tabNavigationController?.setup(tabTitleProvider(), viewPager, pageChangeListener, userProfile.uiConfiguration, hideTabs())

        val frontTabTracker = FrontTabTracker()
        frontTabTracker.addListener(this)
        FrontTabTrackerHolder.frontTabTrackers.set(groupName, frontTabTracker)

        viewPager.addOnPageChangeListener(FrontSectionChangeNotifierHolder.frontSectionChangeNotifier)

        // Both -1 and 0 skip the jump, since 0 is the pager's default page. For example, a stored
        // 3 moves straight to page 3 without animation.
        val pageIndexToSelect = selectedPagePosition.get(groupName) ?: 0
        if (pageIndexToSelect > 0) {
            viewPager.setCurrentItem(pageIndexToSelect, false)
        }

        // The event writer is added after the restore, so the restoring setCurrentItem is not
        // reported to it.
        libraryViewPagerEventWriter = LibraryViewPagerEventWriter(tabConfigurationProvider)
        viewPager.addOnPageChangeListener(libraryViewPagerEventWriter)
    }

    /**
     * With zero or one tab the tab bar is hidden.
     */
    private fun hideTabs(): Boolean {
        return tabs.size < 2
    }

    private fun tabTitleProvider(): TabTitleProvider {
        return if (hideTabs()) {
            // A single untitled entry whose view is a transparent image fills the tab strip while
            // the bar is hidden.
            object : TabTitleProvider {
                override fun getCount(): Int = 1

                override fun getTabGroup(position: Int): TabGroup = TabGroup.TAB_GROUP_CENTER

                override fun getTitle(position: Int): String = ""

                override fun getTitleView(position: Int): View? {
                    val imageView = ImageView(context)
                    val transparentDrawable = ColorDrawable(Color.TRANSPARENT)
                    imageView.setImageDrawable(transparentDrawable)
                    return imageView
                }
            }
        } else {
            libraryPageAdapter.getTabTitleProvider()
        }
    }

    override fun showTabFor(tabId: String) {
        val position = libraryPageAdapter.getItemPosition(tabId)
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }

        viewPager.setCurrentItem(position, true)
    }

    override fun showTabFor(tabId: String, scrollingToId: UUID, callback: (() -> Unit)) {
        val position = libraryPageAdapter.getItemPosition(tabId)
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }

        viewPager.setCurrentItem(position, true)

        // The callback reaches the fragment only here. If the tab id is unknown or the page
        // fragment is not an IssueViewDisplayer, the callback is never called.
        val fragment = libraryPageAdapter.instantiateItem(viewPager, position)
        if (fragment is IssueViewDisplayer) {
            // The 250 ms delay on the main looper gives the page switch time to start before the
            // fragment scrolls.
            AndroidVersionUtils.mainLooperHandler().postDelayed(250) {
                fragment.scrollToDisplayIssue(scrollingToId.toString(), callback)
            }
        }
    }

    override fun onFrontTabChanged(tabId: String) {
        // Ids missing from visibleTabs are ignored; the index follows the filtered tab order.
        val index = visibleTabs.indexOf(tabId)
        if (index > -1) {
            viewPager.setCurrentItem(index)
        }
    }

    public fun onPause() {
        AutomaticNavigationController.swiperScrollers.remove(groupName)
    }

    public fun onResume() {
        // Registering under the group name lets AutomaticNavigationController drive this swiper
        // until onPause removes it.
        AutomaticNavigationController.swiperScrollers.set(groupName, this)

        val adapter = viewPager.adapter as? LibraryPageAdapter
        // The safe cast yields null for any other adapter type, so the fragment is then not
        // resumed.
        adapter?.getFragmentAt(viewPager.currentItem)?.onResume()
    }

    public fun onSwiperDidAppear() {
        tabNavigationController?.setTabBarVisible(!hideTabs())

        val index = selectedPagePosition.get(groupName) ?: 0
        // Both a missing entry and the -1 sentinel are reported as page 0.
        libraryViewPagerEventWriter.onPageSelected(if (index == -1) 0 else index)
        sectionFrontSelectionReporter.setSwiperIsVisible(true)
    }

    public fun onSwiperDidDisappear() {
        sectionFrontSelectionReporter.setSwiperIsVisible(false)
    }

    override fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>) {
        libraryPageAdapter.setTabConfigurations(tabConfigurations, specialTabsConfiguration)
        // The original tab order is kept and tabs without a configuration are dropped. For
        // example, tabs [a, b, c] with configurations for c and a give [a, c].
        visibleTabs = tabs.filter { tab ->
            tabConfigurations.map { it.identifier }.contains(tab)
        }
        RichieErrorReporting.addBreadcrumb("Found ${tabConfigurations.size} tab configurations for swiper with $groupName as group id")
        // The configurations are published per group name for other readers of
        // CurrentTabListHolder.
        CurrentTabListHolder.tabsConfiguration.set(groupName, tabConfigurations)
        sectionFrontSelectionReporter.setTabConfigurations(tabConfigurations)
    }

    /**
     * Companion state lasts as long as the class is loaded, so stored positions outlive individual
     * controllers.
     */
    public companion object {
        // Last selected page position per swiper group name; -1 means none selected yet.
        private var selectedPagePosition: MutableMap<String, Int> = mutableMapOf()
    }
}
