/*
 * Hosts SwiperViewController in a Robolectric activity over a mutable two-page list and records
 * the delegate's appear and disappear calls as strings. The test inserts two pages, announces them
 * to the controller and jumps to the last page. It then checks the events, the current page, the
 * adapter count and which page views are attached.
 */
package fi.selbenix.swiper

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SwiperViewControllerTest {
    private val pages = mutableListOf("first", "second")
    private val events = mutableListOf<String>()

    private val dataSource = object : Swiper.DataSource {
        override fun getPageCount() = pages.size

        override fun getContentForPage(page: Int, context: Context): View = TextView(context).apply { text = pages[page] }

        override fun onDidRemovePage(view: View, page: Int) {}

        override fun setListener(listener: Swiper.DataSource.Listener?) {}
    }

    private val delegate = object : Swiper.Delegate {
        override fun onPageDidAppear(page: Int) {
            events += "appear $page"
        }

        override fun onPageDidDisappear(page: Int) {
            events += "disappear $page"
        }

        override fun onPan(offset: Float, fromPage: Int, toPage: Int) {}
    }

    @Test
    fun pagesAddedByEventsAreShownAndReportedWhenTheReaderMovesToThem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = SwiperViewController(activity, dataSource, delegate)
        activity.setContentView(controller.swiperView)
        // Runs posted main-thread work so the first page's appear call is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("appear 0"), events)

        // The list changes before the controller hears of it, so the data source already counts
        // four pages. The range 1..2 names the new indexes, and second moves to index 3.
        pages.addAll(1, listOf("inserted a", "inserted b"))
        controller.handleEvent(SwiperViewController.Event.EntriesAdded(1..2))
        controller.handleEvent(SwiperViewController.Event.StateUpdated)
        controller.swiper.setCurrentPage(3, false)
        shadowOf(Looper.getMainLooper()).idle()

        // The inserted pages never count as shown: the only events after the first are leaving 0
        // and reaching 3.
        assertEquals(listOf("appear 0", "disappear 0", "appear 3"), events)
        assertEquals(3, controller.swiper.currentPage)
        assertEquals(4, controller.swiperView.adapter!!.count)
        val shown = (0 until controller.swiperView.childCount).map { (controller.swiperView.getChildAt(it) as TextView).text.toString() }
        // The message lists the texts of all attached children if the check fails.
        assertTrue(shown.toString(), "second" in shown && "inserted b" in shown)
    }
}
