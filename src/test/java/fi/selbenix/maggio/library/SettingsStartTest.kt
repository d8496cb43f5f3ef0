package fi.selbenix.maggio.library

import android.content.Intent
import android.webkit.WebView
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.AssetWebViewFragment
import fi.selbenix.maggio.library.ui.LegalInformationActivity
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings from the program's start: the items that the served config asks for, each as the user taps it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class SettingsStartTest : ServedStartTest() {
    @Test
    fun theSettingsItemsOfTheServedConfigDoTheirWork() {
        val app = RuntimeEnvironment.getApplication()
        val library = LibraryScreen.start().get()
        LibraryScreen.openSettings(library)
        val screen = library.window.decorView
        // Read once; the same profile object is checked after each tap.
        val profile = Provider.static.userProfile

        // Zoom: the reader's editions take the chosen factor.
        LibraryScreen.tap(screen, "Large")
        assertEquals(1.5f, profile.zoomFactor)
        val editions = Provider.editionsStandalone.get()!!.editions
        // Reflection reads the private configuration, showing that the factor reached the editions
        // themselves and not only the profile.
        val configuration = editions.javaClass.getDeclaredField("configuration").apply { isAccessible = true }.get(editions)
        assertEquals(1.5f, (configuration as EditionsConfiguration).maxZoomFactor)

        // Offline news: the front feed's articles are downloaded into the news cache.
        val newsCache = Provider.async!!.newsCache.get()!!
        // Not cached before the tap, so the later wait proves that the download stored it.
        assertFalse(runBlocking { newsCache.containsArticle(NewsArticleIdentification("paper-day")) })
        LibraryScreen.tap(screen, "Download news for offline reading")
        // runBlocking because containsArticle suspends.
        LibraryScreen.until { runBlocking { newsCache.containsArticle(NewsArticleIdentification("paper-day")) } }
        // The row is still there after the download finishes.
        LibraryScreen.find(screen, "Download news for offline reading")

        // An extra group's URL button opens the browser on the URL.
        val browser = LibraryScreen.started(app) { LibraryScreen.tap(screen, "Our website") }
        // The URL button hands the address to an outside browser as a view intent.
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.keskihame.example/", browser.dataString)
        // The group's button of a type that the app does not know is left out.
        assertFalse(LibraryScreen.texts(screen).contains("Fax us"))

        // No alpha build here (that needs the signed debug-mode link): no debug info row.
        assertFalse(LibraryScreen.texts(screen).contains(library.getString(R.string.ui_alpha_build_settings)))

        // The version row opens the legal notices.
        val legal = LibraryScreen.started(app) { LibraryScreen.tap(screen, "Version 202406.18") }
        assertEquals(LegalInformationActivity::class.java.name, legal.component!!.className)
        // Built from the intent that the tap started, as the system would build it.
        val notices = Robolectric.buildActivity(LegalInformationActivity::class.java, legal).setup().get()
        assertTrue(LibraryScreen.find(notices.window.decorView, "This app uses open source software").isShown)

        // An extra group's HTML button shows the asset pack's page from the app's own local server.
        LibraryScreen.tap(screen, "Terms of use")
        val page = LibraryScreen.waitFor { library.supportFragmentManager.findFragmentByTag("section asset") as AssetWebViewFragment? }
        val url = LibraryScreen.waitFor {
            // The WebView loads asynchronously; this waits for its first loaded URL.
            LibraryScreen.views(page.requireView()).filterIsInstance<WebView>().firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl }
        }
        // The URL is the failure message; readText fetches the page over HTTP from the app's local
        // server.
        assertTrue(url, URL(url).readText().contains("<h1>Terms of use</h1>"))
    }
}
