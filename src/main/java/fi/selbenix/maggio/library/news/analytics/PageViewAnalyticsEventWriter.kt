/*
 * Records article page views as analytics events and times each view until the next navigation or
 * close. Each navigation runs on a CPU executor: it first flushes the previous pending "page view"
 * event with its duration, then writes a "page view started" event at once and keeps a new "page
 * view" event pending. The pending event and its start time are the shared state, and
 * sendPendingEvent clears both. An overlay navigation flushes the pending view but leaves nothing
 * pending.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

public class PageViewAnalyticsEventWriter : PageViewEventListener {
    /**
     * Holds at most one page-view event that is still waiting for its duration. It is set from the
     * event creation's success callback.
     */
    private var pendingPageViewEvent: Event? = null
    /**
     * The System.nanoTime() value when the current view started. 0 means no view is being timed.
     */
    private var pendingPageViewEventStartTime: Long = 0

    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    private fun addEvent(
        article: NewsArticle,
        source: NavigationSource,
        gesture: Gesture,
        sectionName: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        paymeterFreeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    ) {
        // Set before either event is built, so timing begins at navigation even if the pending
        // event is stored later.
        this.pendingPageViewEventStartTime = System.nanoTime()

        libraryEventWithArticleParameters(
            Event.create("Article: page view started")
                .withAttribute("Gesture", gesture.value)
                .withAttribute("NavigationSource", source.toString().lowercase())
                .withAttribute("Section", sectionName)
                .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
                .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
                .withAttribute("FreeArticlesForPeriod", paymeterFreeArticlesForPeriod)
                .withAttribute("PaymeterConsumed", paymeterConsumed),
            article.publisherId,
            article.contentHash
        ).subscribeBy(
            onError = { Log.warn("Failed to create event for $article: $it") },
            onSuccess = { LibraryAnalytics.write(it) }
        )

        // Has the same attributes as the start event, but it is kept rather than written so
        // PageViewDuration can be added when the view ends.
        libraryEventWithArticleParameters(
            Event.create("Article: page view")
                .withAttribute("Gesture", gesture.value)
                .withAttribute("NavigationSource", source.toString().lowercase())
                .withAttribute("Section", sectionName)
                .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
                .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
                .withAttribute("FreeArticlesForPeriod", paymeterFreeArticlesForPeriod)
                .withAttribute("PaymeterConsumed", paymeterConsumed),
            article.publisherId,
            article.contentHash
        ).subscribeBy(
            onError = { Log.warn("Failed to create event for $article: $it") },
            onSuccess = {
                if (pendingPageViewEvent != null) {
                    // An event that is already pending wins, and the new one is dropped rather
                    // than queued.
                    Log.error("Have an existing pending page view event $pendingPageViewEvent, not storing a new one")
                } else {
                    pendingPageViewEvent = it
                }
            }
        )
    }

    private fun sendPendingEvent() {
        val pendingEvent = pendingPageViewEvent ?: return
        val startTime = pendingPageViewEventStartTime

        // Without a recorded start, the duration would be measured from nanoTime's arbitrary
        // origin.
        if (startTime == 0L) {
            return
        }

        // Truncates to whole seconds: a view lasting 2,900,000,000 ns reports 2.
        val durationSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startTime)
        LibraryAnalytics.write(pendingEvent.withAttribute("PageViewDuration", durationSeconds))

        // Clearing both fields lets the next addEvent store its event instead of reaching the
        // existing-event branch.
        this.pendingPageViewEvent = null
        this.pendingPageViewEventStartTime = 0
    }

    override fun onClose() {
        // Runs on the caller's thread, unlike the navigation callbacks, which go through the
        // executor.
        sendPendingEvent()
    }

    override fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        paymeterFreeArticlesForPeriod: Int,
        paymeterConsumed: Boolean
    ) {
        backgroundExecutor.execute {
            // Flushing first ends the previous view before the new view's timing starts.
            sendPendingEvent()
            addEvent(article, navigationSource, gesture, section, paymeterRemainingCount, paymeterConsumedCount, paymeterFreeArticlesForPeriod, paymeterConsumed)
        }
    }

    override fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        backgroundExecutor.execute {
            sendPendingEvent()

            // Written immediately with no pending event stored, so the overlay page gets no
            // duration.
            LibraryAnalytics.write(
                libraryEventWithArticleParameters(
                    Event.create("Paymeter overlay: Display"),
                    article.publisherId,
                    article.contentHash
                )
            )
        }
    }
}
