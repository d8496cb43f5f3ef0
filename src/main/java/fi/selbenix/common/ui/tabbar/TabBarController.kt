/*
 * Drives a bottom navigation bar whose menu items map to a list of tabs, each backed by a page
 * fragment that is added hidden to one container and then shown or hidden as the selection
 * changes. A tap goes from the item listener to selectTab and then to showTab. showTab either pops
 * the current tab to its root when the tab is reselected, or calls switchToTab. switchToTab swaps
 * the visible page in one transaction, notifies TabVisibility pages and resyncs the bar. The
 * fragment manager, page list and current fragment are shared state that onDestroyView clears,
 * after which configuring and switching return early.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.Assertions

/**
 * @param fragmentManager Might be null if not displayed currently
 */
class TabBarController(
    private val activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView?,
    @Suppress("unused") private val topTabBar: TabLayout?,
    @IdRes private val containerId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private val tabSelectionListener: TabSelectionListener?,
    private val showLabels: Boolean,
) {

    fun interface TabSelectionListener {
        /**
         * Called when a tab is 'selected'.
         * @param activity The activity passed to the controller
         * @param tab The newly selected tab
         */
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    /**
     * switchToTab looks a page up by the tab's position in tabs. This is null before configuration
     * and after onDestroyView.
     */
    private var pages: List<Fragment>? = null

    var currentTab: ITab? = null
        private set
    private var currentFragment: Fragment? = null

    /**
     * The Boolean from selectTab tells the bar whether to mark the item selected. An id that
     * matches no tab returns false.
     */
    private val onItemSelectedListener = NavigationBarView.OnItemSelectedListener {
        selectTab(it.itemId)
    }

    @Suppress("unused")
    private val onTopTabBarItemSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            // Handled by BottomTabBar
            @Suppress("KotlinConstantConditions")
            if (bottomTabBar != null) {
                return
            }

            showTab(tab.getTag() as ITab)
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
            popCurrentTabToRoot()
        }
    }

    init {
        Assertions.assertMainThread()

        // Throws IllegalStateException if no bottom bar is given, so the code below always runs.
        check(bottomTabBar != null)

        bottomTabBar?.let { tabBar ->
            tabBar.labelVisibilityMode = if (showLabels) {
                LabelVisibilityMode.LABEL_VISIBILITY_LABELED
            } else {
                LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
            }

            // The menu is rebuilt from tabs, with the item id set to the tab id and the order set
            // to the tab's index. A tab with neither identifierInfo nor localInfo gets no item.
            tabBar.menu.clear()
            tabs.forEachIndexed { index, tab ->
                tab.identifierInfo?.let { idInfo ->
                    tabBar.menu.add(Menu.NONE, tab.id, index, idInfo.titleId)
                        ?.setIcon(idInfo.iconId)
                } ?: tab.localInfo?.let { localInfo ->
                    tabBar.menu.add(Menu.NONE, tab.id, index, localInfo.title)
                        ?.setIcon(localInfo.icon)
                }
            }

            tabBar.setOnItemSelectedListener(onItemSelectedListener)
        }

        configureTabs(
            tabs = tabs,
            initialTab = initialTab,
        )
    }

    /**
     * Configure the tabs based on the [fragmentManager].
     * Initially open [initialTab], or restore the previously shown tab.
     */
    private fun configureTabs(tabs: List<ITab>, initialTab: ITab) {
        val fragmentManager = fragmentManager ?: return

        fragmentManager
            .run {
                // An empty manager means a fresh start, so pages are created. Otherwise the
                // fragments already in the manager are reused, and the first non-hidden one
                // becomes current.
                when {
                    fragments.isEmpty() -> createTabs(tabs).also {
                        pages = it
                    }
                    else -> fragments.also { fragments ->
                        pages = fragments
                        if (currentFragment == null) {
                            currentFragment = fragments.firstOrNull { !it.isHidden }
                        }
                    }
                }
            }

        // On restore the previously visible tab is reopened with showOnCurrentTab=false, so it is
        // switched to rather than popped. first throws if no tab has that id.
        val tabId = (currentFragment as? TabFragment)?.tabId

        if (tabId != null) {
            showTab(tabs.first { it.id == tabId }, showOnCurrentTab = false)
        } else {
            showTab(initialTab)
        }
    }

    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        val fragmentManager = fragmentManager ?: return emptyList()

        val fragments = tabs.map { tab -> TabFragment.create(tab.fragment(), tab) }
        for (fragment in fragments) {
            // Each page is added and hidden in its own commit. Because commit is asynchronous, the
            // pages may not yet be in the manager when this returns.
            fragmentManager.beginTransaction()
                .add(containerId, fragment)
                .hide(fragment)
                .commit()
        }

        return fragments
    }

    /**
     * After this, configureTabs, createTabs and switchToTab return early, and popAllTabsToRoot
     * does nothing.
     */
    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    /**
     * Pushes onto the current tab's own child back stack. The cast throws if there is no current
     * TabFragment, for example after onDestroyView.
     */
    fun openFragment(fragment: Fragment) {
        (currentFragment as TabFragment).replaceFragment(fragment, addToBackStack = true)
    }

    fun popAllTabsToRoot() {
        pages?.forEach {
            (it as? TabFragment)?.popToRoot()
        }
    }

    private fun popCurrentTabToRoot() {
        (currentFragment as? TabFragment)?.popToRoot()
    }

    /**
     * The listener is notified after the tab is shown, and also when the current tab is
     * reselected.
     */
    private fun selectTab(tabId: Int): Boolean {
        val tab = tabs.find { it.id == tabId }
        if (tab != null) {
            showTab(tab)
            tabSelectionListener?.onTabSelected(activity, tab)
            return true
        }
        return false
    }

    private fun showTab(tab: ITab, showOnCurrentTab: Boolean = true) {
        // Reselecting the current tab pops it to its root. Passing showOnCurrentTab=false forces a
        // switch even when the tab is current.
        if (tab == currentTab && showOnCurrentTab) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    fun switchToTab(tab: ITab) {
        val fragmentManager = fragmentManager ?: return
        val oldFragment = currentFragment
        val tabIndex = tabs.indexOf(tab)
        // A tab not in tabs gives index -1, getOrNull returns null, and nothing changes.
        val newFragment = pages?.getOrNull(tabIndex) ?: return

        fragmentManager.beginTransaction()
            .apply {
                oldFragment?.let { hide(it) }
                show(newFragment)
            }
            .commit()
        currentFragment = newFragment
        currentTab = tab

        (currentFragment as? TabVisibility)?.onTabVisibilityChanged(isVisible = true)
        // The old page is told it is hidden only when it differs from the new one. A switch to the
        // current tab therefore never reports the visible page as hidden.
        if (oldFragment is TabVisibility && oldFragment != currentFragment) {
            oldFragment.onTabVisibilityChanged(isVisible = false)
        }

        updateTabBarIfNeeded(tabIndex)
    }

    private fun updateTabBarIfNeeded(tabIndex: Int) {
        bottomTabBar?.let { tabBar ->
            val tabId = tabs[tabIndex].id
            // The bar is resynced only when it shows a different item. The listener is detached so
            // that setting selectedItemId does not loop back into selectTab and fire
            // tabSelectionListener again.
            if (tabBar.selectedItemId != tabId) {
                // Remove listener temporarily while selecting the correct tab
                tabBar.setOnItemSelectedListener(null)
                tabBar.selectedItemId = tabId
                tabBar.setOnItemSelectedListener(onItemSelectedListener)
            }
        }
    }

    /**
     * Shows the tab matching the bar's selected item, popping it to its root if it is already
     * current. first throws if the selected id matches no tab.
     */
    fun checkTabBarState() {
        bottomTabBar?.run {
            tabs.first { it.id == selectedItemId }
        }?.also { showTab(it) }
    }

    fun hasTab(tab: ITab): Boolean = tab in tabs
}
