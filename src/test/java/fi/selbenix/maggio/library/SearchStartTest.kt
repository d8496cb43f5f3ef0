package fi.selbenix.maggio.library

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.LibraryScreen.find
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.swiper.SwiperView
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * Search from the program's start: the Search group and the top bar's search button send the typed query to the
 * served search feed; its articles show and open, an empty result says so.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class SearchStartTest : ServedStartTest() {
    @Test
    fun aTypedQueryShowsTheMatchingArticlesWhichOpen() {
        val library = LibraryScreen.start().get()

        // The Search group: the user types two words and submits; the words reach the search feed URL-encoded.
        LibraryScreen.tap(library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar), "Search")
        val search = LibraryScreen.waitFor {
            library.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<SearchNewsFragment>().firstOrNull { it.view?.isShown == true }
        }
        submit(search.requireView(), "daily paper")
        val result = result(search.requireView(), "The daily paper is out")
        assertTrue(AppStart.server.calls.contains("GET /news/search 200"))
        assertNull(find<TextView>(search.requireView()) { it.isShown && it.text.toString() == "Welcome to the reader" })

        // A result opens the article.
        LibraryScreen.touch(result)
        val article = LibraryScreen.waitFor { library.supportFragmentManager.findFragmentByTag("NewsArticleFragment")?.view }
        val page = LibraryScreen.pageUrl(find<SwiperView>(article)!!, 0)
        assertTrue(LibraryScreen.fetch(page).contains("<h1>The daily paper is out</h1>"))
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        until { library.supportFragmentManager.findFragmentByTag("NewsArticleFragment") == null }

        // Nothing matches: the app says so.
        val firstSearch = ReflectionHelpers.getField<NewsFeedProviderImpl>(ReflectionHelpers.getField<Any>(search, "interactor"), "currentSearchResultFeedProvider")
        submit(search.requireView(), "no such words")
        until { ShadowToast.getTextOfLatestToast() == library.getString(R.string.ui_news_search_empty_result) }
        // The first query's feed answers once more, late: its articles are not taken as results of the second query.
        var late = false
        firstSearch.addListener { _, _ -> late = true }
        firstSearch.update()
        until { late }
        assertTrue(ReflectionHelpers.getStaticField<NewsFeed?>(SearchNewsFragment::class.java, "currentFeed")!!.items!!.isEmpty())

        // The top bar's search button (here the Books group's top bar) opens search over the library.
        LibraryScreen.tap(library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar), "Books")
        val button = LibraryScreen.waitFor { LibraryScreen.views(library.window.decorView).firstOrNull { it.id == R.id.m_appbar_search_button && it.isShown } }
        button.performClick()
        LibraryScreen.settle()
        val overlay = LibraryScreen.waitFor { library.supportFragmentManager.findFragmentByTag("Search") as SearchNewsFragment? }
        submit(overlay.requireView(), "harbour")
        // Two articles match: the second card, below the first, opens at a touch.
        result(overlay.requireView(), "Storm closes the harbour")
        LibraryScreen.touch(result(overlay.requireView(), "The south harbour reopens"))
        val opened = LibraryScreen.waitFor { library.supportFragmentManager.findFragmentByTag("NewsArticleFragment")?.view }
        assertTrue(LibraryScreen.fetch(LibraryScreen.pageUrl(find<SwiperView>(opened)!!, 0)).contains("<h1>The south harbour reopens</h1>"))
    }

    private fun submit(view: View, query: String) {
        val box = LibraryScreen.waitFor { LibraryScreen.views(view).filterIsInstance<SearchView>().firstOrNull() }
        box.setQuery(query, true)
        LibraryScreen.settle()
    }

    private fun result(view: View, title: String): TextView = LibraryScreen.waitFor { find<TextView>(view) { it.isShown && it.text.toString() == title } }
}
