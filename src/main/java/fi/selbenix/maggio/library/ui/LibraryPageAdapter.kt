/*
 * setTabConfigurations replaces the tab list, leaving out editions tabs when the editions SDK is
 * off, and notifies the pager and the callbacks; getItem then builds a fragment per tab.
 * instantiateItem and destroyItem keep two maps, position to page and page to tab id, which
 * getItemPosition uses to keep a page whose tab has only moved. Titles and tab groups are read
 * from the same list, with their own rules for the _downloads_, _bookmarks_ and _settings_
 * identifiers.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragment
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.util.LocaleContext

/**
 * The pages of one library swiper: a fragment per tab configuration, chosen by what the tab holds
 * (news feed, editions products, springboard, web content or one of the special tabs).
 */
class LibraryPageAdapter(
    private val localeContext: LocaleContext,
    fragmentManager: FragmentManager,
    context: Context,
    private val callbacks: Callbacks,
    private val groupName: String,
    private val isEditionsSdkEnabled: Boolean,
) : FragmentStatePagerAdapter(fragmentManager) {

    interface Callbacks {
        fun onPagesChanged(shouldReset: Boolean)
    }

    private var tabConfigurations: List<TabConfiguration> = emptyList()
    private var specialTabsConfiguration: SpecialTabsConfiguration? = null
    /**
     * Pages instantiated now, by position.
     */
    private val fragments = mutableMapOf<Int, Fragment>()
    /**
     * Tab id of each instantiated page, so getItemPosition can find where its tab went.
     */
    private val fragmentTabIds = mutableMapOf<Fragment, String>()

    fun setTabConfigurations(
        tabConfigurations: Array<TabConfiguration>,
        specialTabsConfiguration: SpecialTabsConfiguration,
    ) {
        // Editions pages need the editions SDK; without it their tabs are left out.
        val shown = tabConfigurations.filter { isEditionsSdkEnabled || !isEditionsTab(it) }
        // Taken before the list is replaced, so old and new orders can be compared.
        val oldIds = this.tabConfigurations.map { it.identifier }
        this.tabConfigurations = shown
        this.specialTabsConfiguration = specialTabsConfiguration
        notifyDataSetChanged()
        // shouldReset is true only when there was an earlier list and its ids differ in content or
        // order: [a, b] then [b, a] gives true, while the first call gives false.
        callbacks.onPagesChanged(oldIds.isNotEmpty() && oldIds != shown.map { it.identifier })
    }

    /**
     * A springboard tab, or a product-tag tab that is not a news tab; a news tab with product tags
     * is kept.
     */
    private fun isEditionsTab(tab: TabConfiguration): Boolean =
        tab.getSpringboardConfig() != null || (tab.getProductTags() != null && !tab.isNewsTab)

    override fun getCount(): Int = tabConfigurations.size

    override fun getItem(position: Int): Fragment {
        val tab = tabConfigurations[position]
        val springboardConfig = tab.getSpringboardConfig()
        val productTags = tab.getProductTags()
        val urlContent = tab.urlContent
        // The special identifiers are checked first and win over anything else in their
        // configuration; a tab matching no case gets an empty Fragment.
        return when {
            tab.identifier == "_settings_" -> SettingsPageFragment.newInstance()
            tab.identifier == "_downloads_" -> DownloadedEditionsFragment()
            tab.identifier == "_bookmarks_" -> EditionBookmarksFragment()
            tab.isNewsTab ->
                News3000Fragment.newInstance(position, tab.newsFeedConfig, groupName, tab.identifier)
            springboardConfig != null -> EditionsSpringboardFragment.newInstance(
                springboardConfig,
                springboardConfig.productTags.map { SpringboardTab(it, arrayOf(it)) },
                position,
            )
            productTags != null -> EditionsProductFragment.newInstance(productTags, position)
            urlContent != null -> WebFragment.createWebFragment(
                urlContent.url.toString(),
                position,
                NavigationSource.SectionFront(tab.title ?: tab.name),
                null,
                urlContent.tokenFragmentKey,
                urlContent.requestToken,
            )
            else -> Fragment()
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super either returns the fragment it keeps for this position or builds one through
        // getItem; either way it is recorded.
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        fragmentTabIds[fragment] = tabConfigurations[position].identifier
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        fragments.remove(position)
        fragmentTabIds.remove(item)
        super.destroyItem(container, position, item)
    }

    /**
     * A page stays where its tab now is, as long as the tab's configuration still describes it.
     */
    override fun getItemPosition(item: Any): Int {
        // A page the adapter never recorded is treated as gone.
        val tabId = fragmentTabIds[item] ?: return POSITION_NONE
        val position = getItemPosition(tabId)
        if (position == POSITION_NONE) return POSITION_NONE
        // A page that can compare itself is rebuilt when the tab at its new position no longer
        // matches it.
        if (item is TabConfigEquality && !item.matches(tabConfigurations[position])) return POSITION_NONE
        // Otherwise it moves: a page for tab b at 1 goes to 0 when the list becomes [b, a].
        return position
    }

    /**
     * Unknown ids give POSITION_NONE rather than -1.
     */
    fun getItemPosition(tabId: String): Int =
        tabConfigurations.indexOfFirst { it.identifier == tabId }.takeIf { it >= 0 } ?: POSITION_NONE

    /**
     * Null for positions without a live page.
     */
    fun getFragmentAt(position: Int): Fragment? = fragments[position]

    override fun getPageTitle(position: Int): CharSequence = titleAt(position)

    private fun titleAt(position: Int): String {
        val tab = tabConfigurations[position]
        // Downloads takes its title from the special tabs configuration, else the localized
        // default; other tabs fall back from title to name and then to an empty title.
        return when (tab.identifier) {
            "_downloads_" -> specialTabsConfiguration?.downloaded?.title
                ?: localeContext.getString(R.string.ui_tab_title_downloads)
            "_bookmarks_" -> localeContext.getString(R.string.ui_tab_title_bookmarks)
            "_settings_" -> localeContext.getString(R.string.ui_tab_title_settings)
            else -> tab.title ?: tab.name
        } ?: ""
    }

    private fun tabGroupAt(position: Int): TabGroup {
        val tab = tabConfigurations[position]
        // Only the downloads tab takes its pinning from the special tabs configuration, with no
        // pinning as its default.
        val pinning = if (tab.identifier == "_downloads_") {
            specialTabsConfiguration?.downloaded?.pinning ?: TabConfiguration.PINNING_NONE
        } else {
            tab.getPinning()
        }
        // Any value other than left or right pinning puts the tab in the centre group.
        return when (pinning) {
            TabConfiguration.PINNING_LEFT -> TabGroup.TAB_GROUP_LEFT
            TabConfiguration.PINNING_RIGHT -> TabGroup.TAB_GROUP_RIGHT
            else -> TabGroup.TAB_GROUP_CENTER
        }
    }

    fun getTabTitleProvider(): TabTitleProvider = object : TabTitleProvider {
        override fun getCount(): Int = this@LibraryPageAdapter.count

        override fun getTabGroup(position: Int): TabGroup = tabGroupAt(position)

        override fun getTitle(position: Int): String = titleAt(position)

        // No custom title views; count, titles and groups match the pager's own.
        override fun getTitleView(position: Int): View? = null
    }
}
