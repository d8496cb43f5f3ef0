/*
 * Receives page view notifications: the pager closing, a navigation with its source, gesture,
 * section and paymeter counts, and a page shown under an overlay.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource

interface PageViewEventListener {
    fun onClose()

    fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        paymeterFreeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    )

    fun onNavigatedToPageWithOverlay(article: NewsArticle)
}
