package fi.selbenix.maggio.library

import android.os.Looper
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.LibraryScreen.find
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.cache.SectionOfflineArticlesPrecacher
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.swiper.SwiperView
import java.net.URL
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The offline news cache from the program's start: the offline articles of the feeds that the reader follows are
 * stored in the news cache with their assets, and open with the stand-in server stopped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class OfflineCacheStartTest : ServedStartTest() {
    @Test
    fun theFollowedFeedsOfflineArticlesOpenWithoutTheServer() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        LibraryScreen.consentOfAnEarlierStart(app)
        // The local feeds that the reader chose in an earlier start.
        LocalNewsFeedIdListManager(AndroidVersionUtils.legacyPreferences(app)).setIds(listOf("north", "south"))
        val library = AppStart.library(AppStart.launch()).get()

        // The launch loads the feeds; their offline articles go into the news cache with their assets.
        val newsCache = Provider.async!!.newsCache.get()!!
        LibraryScreen.until {
            runBlocking {
                newsCache.containsArticle(NewsArticleIdentification("north-fair")) && newsCache.containsArticle(NewsArticleIdentification("south-harbour")) &&
                    newsCache.asset(URL("${AppStart.server.baseUrl()}/news/articles/north-fair/assets/fair.png")) != null
            }
        }
        // The front's articles are not offline ones.
        assertEquals(false, runBlocking { newsCache.containsArticle(NewsArticleIdentification("welcome")) })
        // Precaching a section of two articles already in the cache: a report before each article, then one finished report.
        val precaching = runBlocking {
            val ids = listOf("north-fair", "south-harbour").map { newsCache.readArticle(NewsArticleIdentification(it))!!.id }
            SectionOfflineArticlesPrecacher(app, ids, newsCache, Provider.async!!.newsNetworking.get()!!, URL("${AppStart.server.baseUrl()}/news/precached")).run().toList()
        }
        assertEquals(listOf(false, false, true), precaching.map { it.finished })
        assertEquals(SectionOfflineArticlesPrecacher.Progress(2, 0, true, 0), precaching.last())

        LibraryScreen.tap(library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar), "Local")
        val headline = LibraryScreen.waitFor { find<TextView>(library.window.decorView) { it.isShown && it.text.toString() == "The northern fair opens" } }

        // The server goes away (and the app's ten seconds of article memory pass): the article opens from the cache.
        AppStart.stopServer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        LibraryScreen.touch(headline)
        val article = LibraryScreen.waitFor { library.supportFragmentManager.findFragmentByTag("NewsArticleFragment")?.view }
        val page = LibraryScreen.pageUrl(find<SwiperView>(article)!!, 0)
        assertTrue(LibraryScreen.fetch(page).contains("<h1>The northern fair opens</h1>"))
        val image = CompletableFuture.supplyAsync { URL(URL(page), "fair.png").readBytes() }
        until { image.isDone }
        assertTrue(image.get().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
    }
}
