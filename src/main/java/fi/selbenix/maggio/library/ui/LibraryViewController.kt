/*
 * Builds the library's bottom tab bar by turning tab group configurations into ITab objects and
 * handing them to a TabBarController, which hosts their fragments in the library content view.
 * When there are no tab groups, all tab configurations are combined into a single tab instead. The
 * selected index lives in a companion field. onTabSelected writes it, and the next controller
 * built reads it back. showProduct and showTab map an identifier to its group and select that
 * group's bottom bar item. They then ask the swiper scroller registered under the group's key to
 * scroll to the tab.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.Optional
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import java.util.UUID

class LibraryViewController(
    activity: Activity,
    fragmentManager: FragmentManager,
    private val bottomTabBar: BottomNavigationView,
    bottomTabBarConfiguration: BottomTabBarConfiguration,
    private val tabConfigs: List<TabConfiguration>,
    private val tabGroups: List<TabGroupConfig>?,
    private val containsIssues: Boolean,
): TabBarController.TabSelectionListener {
    /**
     * Read once per controller. If the pack or a group's icon drawable is missing, that group gets
     * a transparent icon.
     */
    private val assetPack: AssetPack? = AssetPackHolder.getAssetPack()
    private val tabBarController: TabBarController

    companion object {
        // Remembered across instances so the selected tab survives view recreation
        private var tabIndex = 0
    }

    init {
        // tabs is indexed with the shared tabIndex below; if a later instance has fewer groups
        // than the index saved by an earlier one, the first tab is selected instead.
        val tabs = tabsFromGroups()
        if (tabIndex !in tabs.indices) {
            tabIndex = 0
        }

        // This controller is passed as the selection listener, so every tab selection writes back
        // into the shared tabIndex.
        tabBarController = TabBarController(
            activity,
            fragmentManager,
            bottomTabBar,
            null,
            R.id.m_library_content_view,
            tabs,
            tabs[tabIndex],
            this,
            true,
        )

        // Without groups there is only the one combined tab, so the bar is hidden rather than
        // configured.
        if (tabGroups == null) {
            bottomTabBar.visibility = View.GONE
        } else {
            bottomTabBarConfiguration.configureBottomTabBar(bottomTabBar)
        }
    }

    /**
     * Returns null when either the async provider or its bookmarks provider is absent. Callers
     * still have to check the returned Optional's own value.
     */
    private fun getBookmarksProvider(): Optional<BookmarksProvider>? {
        val asyncProvider = Provider.async
        if (asyncProvider != null) {
            val bookmarksProvider = asyncProvider.getBookmarksProvider()
            if (bookmarksProvider != null) {
                return bookmarksProvider.value
            }
        }
        return null
    }

    /**
     * Reserved identifiers are appended after the configured ones in a fixed order. For example,
     * configs [a, b] with issues and no bookmarks provider give [a, b, _downloads_, _settings_].
     * Without issues they give [a, b, _settings_].
     */
    private fun singleTabFromTabConfigs(): List<ITab> {
        val tabIdentifiers = tabConfigs.map { it.identifier }.toMutableList()
        if (getBookmarksProvider()?.value != null && containsIssues) {
            tabIdentifiers += "_bookmarks_"
        }
        if (containsIssues) {
            tabIdentifiers += "_downloads_"
        }
        tabIdentifiers += "_settings_"
        return listOf(SingleTabFromTabConfigs(tabIdentifiers))
    }

    private fun tabsFromGroups(): List<ITab> {
        if (tabGroups == null) return singleTabFromTabConfigs()
        // Each group's tab id is its position in tabGroups. onTabSelected stores that id as the
        // index, and showProduct and showTab set selectedItemId from indexOf, so ids and positions
        // must stay aligned.
        return tabGroups.mapIndexed { i, tabGroup ->
            object : ITab {
                override val id: Int
                    get() = i

                override val localInfo: ITab.LocalInfo? = ITab.LocalInfo(
                    tabGroup.name,
                    assetPack?.getDrawable(tabGroup.icon)
                        ?: ColorDrawable(Color.TRANSPARENT),
                )

                override val identifierInfo: ITab.IdentifierInfo?
                    get() = null

                // A new fragment is built for each call, chosen by group type. SEARCH requires
                // searchBaseUrl to be set, or the !! throws. Null tab lists fall back to empty
                // ones.
                override fun fragment(): Fragment {
                    return when (tabGroup.type) {
                        TabGroupConfig.Type.GROUP ->
                            LibrarySwiperFragment.create(
                                tabGroup.tabs ?: ArrayList(),
                                tabGroup.name,
                            )

                        TabGroupConfig.Type.EDITABLE_FEED ->
                            LocalNews3000Fragment.create(tabGroup.name)

                        TabGroupConfig.Type.SEARCH ->
                            SearchNewsFragment.create(tabGroup.searchBaseUrl!!, tabGroup.name)

                        TabGroupConfig.Type.BOOKS ->
                            BooksContainerFragment.create(tabGroup.booksTabs ?: emptyList())
                    }
                }
            }
        }
    }

    fun onDestroyView() {
        tabBarController.onDestroyView()
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        tabIndex = tab.id
    }

    fun showProduct(productId: String, scrollToId: UUID, callback: () -> Unit) {
        // The first config whose productTag, productTags or secondaryProductTags matches wins.
        // When none matches, the callback runs at once and nothing is navigated.
        val tabIdentifier = tabConfigs.find { tabConfig ->
            tabConfig.productTag == productId ||
                    tabConfig.productTags?.contains(productId) ?: false ||
                    tabConfig.secondaryProductTags?.contains(productId) ?: false
        }?.identifier
        if (tabIdentifier == null) {
            callback()
            return
        }

        // When no group lists the tab, or there are no groups, the bottom bar selection is left
        // unchanged. The scroller key then comes from groupIdOrDefault(null).
        val tabGroup = tabGroups?.firstOrNull { tabGroup ->
            tabGroup.tabs?.contains(tabIdentifier) == true
        }

        if (tabGroup != null) {
            val tabGroupIndex = tabGroups?.indexOf(tabGroup) ?: 0
            bottomTabBar.selectedItemId = tabGroupIndex
        }

        val key = groupIdOrDefault(tabGroup?.name)
        val swiperScroller = AutomaticNavigationController.swiperScrollers[key]
        // The callback is handed on to the scroller, so this method returns without calling it
        // itself.
        swiperScroller?.showTabFor(tabIdentifier, scrollToId, callback)
    }

    /**
     * This uses the same group lookup and scrolling as showProduct, but takes a tab identifier
     * directly and has no callback.
     */
    fun showTab(tabId: String) {
        val tabGroup = tabGroups?.firstOrNull { tabGroup ->
            tabGroup.tabs?.contains(tabId) == true
        }

        if (tabGroup != null) {
            val tabGroupIndex = tabGroups?.indexOf(tabGroup) ?: 0
            bottomTabBar.selectedItemId = tabGroupIndex
        }

        val key = groupIdOrDefault(tabGroup?.name)
        val swiperScroller = AutomaticNavigationController.swiperScrollers[key]
        swiperScroller?.showTabFor(tabId)
    }
}
