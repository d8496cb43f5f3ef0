package fi.selbenix.maggio.library

import android.os.Looper
import android.view.KeyEvent
import fi.iki.elonen.NanoHTTPD
import fi.selbenix.maggio.library.LibraryScreen.fetch
import fi.selbenix.maggio.library.LibraryScreen.pageUrl
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.standalone.R
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A news article from the program's start: a headline of the front opens the article swiper, whose page comes from the
 * app's own article server; a swipe shows the next article, Back returns to the front; an article the server lost.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class NewsArticleStartTest : ServedStartTest() {
    @Test
    fun aHeadlineOpensTheArticleSwipingShowsTheNextAndBackReturnsToTheFront() {
        val (library, front) = LibraryScreen.news()

        val swiper = LibraryScreen.openArticle(library, front, "Welcome to the reader")
        val page = pageUrl(swiper, 0)
        // A localhost URL with any port, the article's id and one word path segment.
        assertTrue(page, page.matches(Regex("http://localhost:\\d+/welcome/\\w+/")))
        val html = fetch(page)
        assertTrue(html, html.contains("<h1>Welcome to the reader</h1>") && html.contains("<script src=\"mraid.js\">"))
        // The article was fetched from the stub server.
        assertTrue(AppStart.requests.contains("/news/articles/welcome"))
        // mraid.js is resolved against the page's URL, as the page's script tag resolves it.
        val mraid = fetch(URL(URL(page), "mraid.js").toString())
        assertTrue(mraid, mraid.contains("// MRAID 3 bridge") && mraid.contains("richie.injectedClientContext"))

        // The user swipes to the next article of the front.
        LibraryScreen.swipeLeft(swiper)
        // The swiper settles on the second article.
        until { swiper.currentItem == 1 }
        assertTrue(fetch(pageUrl(swiper, 1)).contains("<h1>The daily paper is out</h1>"))

        // Back returns to the front.
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Back goes as a down and an up, as a key press does.
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        until { library.supportFragmentManager.findFragmentByTag("NewsArticleFragment") == null && front.isShown }

        // The server no longer has the article (past the app's ten seconds of memory): its page says that it could not be loaded.
        AppStart.faults["/news/articles/welcome"] = NanoHTTPD.Response.Status.NOT_FOUND
        // Eleven seconds passes the ten that the app keeps the article, so it asks the server
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val again = LibraryScreen.openArticle(library, front, "Welcome to the reader")
        // The page is the app's error text, not the article.
        assertTrue(fetch(pageUrl(again, 0)).contains(library.getString(R.string.ui_unable_to_load_article)))
    }
}
