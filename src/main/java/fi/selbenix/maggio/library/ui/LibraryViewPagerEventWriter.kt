/*
 * Turns library ViewPager page changes into analytics. Each selected page updates the screen
 * tracker and previous-screen analytics data. It also posts a section-front-open event tagged with
 * how the page was reached, and reports navigation to the app tab. The scroll-state and
 * scroll-offset callbacks record a state sequence and swipe direction, which onPageSelected reads
 * and then clears. The last posted event is kept in a companion field shared by all instances, so
 * an identical event is not posted twice in a row, even from a newly created writer.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.SCROLL_STATE_DRAGGING
import androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE
import androidx.viewpager.widget.ViewPager.SCROLL_STATE_SETTLING
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onDidNavigateToAppTab
import fi.selbenix.maggio.library.event.onSectionFrontOpen
import fi.selbenix.maggio.library.model.TabConfigurationProvider

class LibraryViewPagerEventWriter(
    private val tabConfigurationProvider: TabConfigurationProvider,
) : ViewPager.OnPageChangeListener {

    /**
     * Last positionOffset seen, compared with the next one to tell swipe direction.
     */
    private var previousOffset = 0f
    private val stateChangeList: MutableList<Int> = ArrayList()
    /**
     * Starts as NONE and is never reset on selection, so it keeps the last direction seen.
     */
    private var swipeType: Gesture = Gesture.NONE
    private val screenTracker: ScreenTracker = ScreenTrackerHolder.getScreenTracker()
    private val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker? =
        PreviousScreenAnalyticsDataTrackerHolder.getTracker()

    companion object {
        private var lastUniqueSectionFrontOpenEventInfo: SectionFrontOpenEventInfo? = null
    }

    internal data class SectionFrontOpenEventInfo(
        val gesture: Gesture,
        val tabIdentifier: String,
        val sectionName: String,
        val analyticsData: String?
    )

    override fun onPageScrollStateChanged(state: Int) {
        /**
         * Idle marks the end of a scroll and is not recorded, so the list holds only the
         * dragging/settling sequence since the last selection or the start of the last drag.
         */
        if (state == SCROLL_STATE_DRAGGING) {
            stateChangeList.clear()
        }
        if (state != SCROLL_STATE_IDLE) {
            stateChangeList.add(state)
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // A rising offset means LEFT_SWIPE and a falling one RIGHT_SWIPE. For example, 0.2 then
        // 0.5 gives LEFT_SWIPE, and 0.5 then 0.3 gives RIGHT_SWIPE. An offset of 0 leaves
        // swipeType unchanged but still resets previousOffset.
        if (positionOffset > 0) {
            swipeType = if (previousOffset < positionOffset) {
                Gesture.LEFT_SWIPE
            } else {
                Gesture.RIGHT_SWIPE
            }
        }
        previousOffset = positionOffset
    }

    override fun onPageSelected(position: Int) {
        // These early returns skip all tracking and also leave stateChangeList uncleared, so its
        // states carry into the next selection.
        val tabConfigurations = tabConfigurationProvider.currentTabConfigurations ?: return

        if (position >= tabConfigurations.size) return

        val selectedTabConfiguration = tabConfigurations[position]

        val uniqueTabIdentifier = selectedTabConfiguration.identifier
        val sectionName = selectedTabConfiguration.name ?: return
        val analyticsData = selectedTabConfiguration.analyticsData

        // The screen name joins identifier and position, e.g. FrontSectionPageSelected@news@2.
        screenTracker.currentScreenChanged("FrontSectionPageSelected@$uniqueTabIdentifier@$position")
        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(analyticsData)
        previousAnalyticsDataTracker?.currentSectionFrontAnalyticsData = analyticsData

        // The recorded scroll states tell how the page was reached:
        // none, only settling (tap), or dragging followed by settling (swipe)
        if (stateChangeList.isEmpty()) {
            postOnSectionFrontOpen(
                SectionFrontOpenEventInfo(
                    Gesture.NONE,
                    uniqueTabIdentifier,
                    sectionName,
                    analyticsData
                )
            )
        } else if (stateChangeList.size == 1) {
            // A lone DRAGGING entry posts no event. Neither does any sequence of other lengths.
            // Navigation is still reported below in those cases.
            if (stateChangeList[0] == SCROLL_STATE_SETTLING) {
                postOnSectionFrontOpen(
                    SectionFrontOpenEventInfo(
                        Gesture.TAP,
                        uniqueTabIdentifier,
                        sectionName,
                        analyticsData
                    )
                )
            }
        } else if (stateChangeList.size == 2
            && stateChangeList[0] == SCROLL_STATE_DRAGGING
            && stateChangeList[1] == SCROLL_STATE_SETTLING
        ) {
            // The direction comes from the most recent onPageScrolled calls.
            postOnSectionFrontOpen(
                SectionFrontOpenEventInfo(
                    swipeType,
                    uniqueTabIdentifier,
                    sectionName,
                    analyticsData
                )
            )
        }

        // This is reported on every selection that passes the early returns, whether or not an
        // event was posted.
        onDidNavigateToAppTab(uniqueTabIdentifier)
        // Clearing here means the next selection is classified only by states recorded after this
        // one.
        stateChangeList.clear()
    }

    private fun postOnSectionFrontOpen(sectionFrontOpenEventInfo: SectionFrontOpenEventInfo) {
        // Data class equality compares gesture, identifier, name and analytics data. Tapping the
        // same tab twice in a row posts once, but tapping and then swiping back to it posts both.
        if (sectionFrontOpenEventInfo == lastUniqueSectionFrontOpenEventInfo) return

        lastUniqueSectionFrontOpenEventInfo = sectionFrontOpenEventInfo
        onSectionFrontOpen(
            gesture = sectionFrontOpenEventInfo.gesture,
            tabIdentifier = sectionFrontOpenEventInfo.tabIdentifier,
            tabName = sectionFrontOpenEventInfo.sectionName,
            analyticsData = sectionFrontOpenEventInfo.analyticsData
        )
    }
}
