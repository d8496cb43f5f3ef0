package fi.selbenix.maggio.library.ui

import androidx.fragment.app.Fragment
import fi.selbenix.common.ui.tabbar.ITab

/**
 * The one bottom-bar tab used when the config has no tab groups: a swiper of all the given tabs.
 */
class SingleTabFromTabConfigs(private val tabIdentifiers: List<String>) : ITab {
    /**
     * Id 0 with no identifier or local info, as the only tab.
     */
    override val id: Int = 0
    override val identifierInfo: ITab.IdentifierInfo? = null
    override val localInfo: ITab.LocalInfo? = null

    /**
     * A new ArrayList is passed, so the swiper gets its own copy of the ids.
     */
    override fun fragment(): Fragment = LibrarySwiperFragment.create(ArrayList(tabIdentifiers), null)
}
