/*
 * Keeps the tracker told of at most one visible news feed at a time. Each setter changes one input
 * (selected page, swiper visibility or tab list) and then calls report. report works out the
 * current feed url and acts only when it differs from the last one reported: it first reports the
 * old feed gone, then the new one shown.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.SectionFrontVisibilityTracker

/**
 * Tells the tracker which news feed the swiper shows: the feed of the selected page, while the
 * swiper itself is visible.
 */
class SectionFrontSelectionReporter(
    private val tabs: List<String>,
    private val tracker: SectionFrontVisibilityTracker,
) {
    private var tabConfigurations: List<TabConfiguration> = emptyList()
    private var selectedPosition = 0
    private var isSwiperVisible = false
    private var reportedUrl: String? = null

    fun setSelectedTab(position: Int) {
        selectedPosition = position
        report()
    }

    fun setSwiperIsVisible(isVisible: Boolean) {
        isSwiperVisible = isVisible
        report()
    }

    fun setTabConfigurations(tabConfigurations: Array<TabConfiguration>) {
        // Keeps only the configurations whose identifier is in tabs, so selectedPosition indexes
        // the filtered list.
        this.tabConfigurations = tabConfigurations.filter { it.identifier in tabs }
        report()
    }

    private fun report() {
        // The url is null when the swiper is hidden, when the position has no configuration or
        // when that configuration has no feed url.
        val url = tabConfigurations.getOrNull(selectedPosition)?.newsFeedConfig?.url.takeIf { isSwiperVisible }
        if (url == reportedUrl) return
        reportedUrl?.let { tracker.sectionFrontDidDisappear(it) }
        url?.let { tracker.sectionFrontDidAppear(it) }
        reportedUrl = url
    }
}
