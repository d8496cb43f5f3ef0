package fi.selbenix.maggio.library

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.webview.WebViewJavascriptInterface
import fi.selbenix.maggio.library.LibraryScreen.find
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.swiper.SwiperView
import java.net.URL
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Local news from the program's start: without a selection the group shows the asset pack's no-feeds page; the feeds
 * chosen on the pack's selection page are stored, merged by the pack's merge function and shown; Edit changes them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class LocalNewsStartTest : ServedStartTest() {
    @Test
    fun theChosenFeedsShowMergedAndEditChangesThem() {
        val library = LibraryScreen.start().get()

        LibraryScreen.tap(library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar), "Local")
        val local = LibraryScreen.waitFor {
            // The fragment sits in a child fragment manager of one of the activity's fragments;
            // only a shown one counts.
            library.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<LocalNews3000Fragment>().firstOrNull { it.view?.isShown == true }
        }.requireView()

        // Nothing chosen yet: the no-feeds page, from the app's own local server.
        val empty = page(local, "local-news-empty.html")
        // The page is read over HTTP from the URL the WebView loaded.
        assertTrue(URL(shadowOf(empty).lastLoadedUrl).readText().contains("No local news chosen yet"))

        // The user ticks South and saves: the page's script hands the ids to the app and closes.
        choose(empty, """["south"]""")
        // A story of the chosen feed shows once the choice is saved.
        until { shown(local, "The south harbour reopens") }
        LibraryScreen.settle()
        // The choice is stored, not only shown.
        assertEquals(listOf("south"), Provider.static.localNewsFeedIdListManager.ids)
        // The selection page closed on richie.close.
        assertTrue(LibraryScreen.views(local).none { it is WebView && it.isShown })

        // Edit opens the selection page; the user ticks North too, first.
        LibraryScreen.tap(local, library.getString(R.string.ui_local_news_edit_button))
        choose(page(local, "local-news-editor.html"), """["north","south"]""")
        // Both feeds' stories show in the merged list.
        until { shown(local, "The northern fair opens") && shown(local, "Roadworks on Main Street") }
        assertEquals(listOf("north", "south"), Provider.static.localNewsFeedIdListManager.ids)

        // The merged list's third card, South's, below North's two: the list scrolls down to it and lays it out, and a
        // touch opens it.
        find<View>(local) { it.id == R.id.m_n3k_content_scroll_view }!!.let { it.scrollBy(0, it.height) }
        // The scroll lays the third card out; it is looked for again once it shows.
        until { shown(local, "The south harbour reopens") }
        // Layout settles before the card is touched.
        LibraryScreen.settle()
        // A touch through the window, as a finger would give it.
        LibraryScreen.touch(find<TextView>(local) { it.text.toString() == "The south harbour reopens" }!!)
        val article = LibraryScreen.waitFor { library.supportFragmentManager.findFragmentByTag("NewsArticleFragment")?.view }
        assertTrue(LibraryScreen.fetch(LibraryScreen.pageUrl(find<SwiperView>(article)!!, 0)).contains("<h1>The south harbour reopens</h1>"))
    }

    /**
     * Matches the end of the URL, so the host and port may be anything.
     */
    private fun page(local: View, name: String): WebView = LibraryScreen.waitFor {
        LibraryScreen.views(local).filterIsInstance<WebView>().firstOrNull { it.isShown && shadowOf(it).lastLoadedUrl?.endsWith(name) == true }
    }

    /** What the page's Save does, on the web view's own thread as a WebView calls its bridge. */
    private fun choose(page: WebView, ids: String) {
        // The bridge the page's script calls, under the name the app registers.
        val bridge = shadowOf(page).getJavascriptInterface("RichieAndroidJSI") as WebViewJavascriptInterface
        // Called on a thread of its own, as a WebView calls its bridge; join waits for both
        // messages.
        thread {
            // The ids go in before close, as Save sends them.
            bridge.messageReceived("local_news_ids", ids, "")
            bridge.messageReceived("richie.close", "{}", "")
        }.join()
    }

    private fun shown(local: View, title: String) = find<TextView>(local) { it.isShown && it.text.toString() == title } != null
}
