package fi.selbenix.maggio.library.ui

import java.util.UUID

/**
 * Moves a library swiper to the page of a tab, optionally scrolling that page to an item.
 */
interface SwiperScroller {
    fun showTabFor(tabId: String)
    fun showTabFor(tabId: String, scrollingToId: UUID, callback: (() -> Unit))
}
