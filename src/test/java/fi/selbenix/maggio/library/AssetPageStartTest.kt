package fi.selbenix.maggio.library

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.webview.WebViewJavascriptInterface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.AssetWebViewFragment
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An HTML page of the asset pack, opened from the settings' extra button, served by the app's local server, closed by its bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class AssetPageStartTest : ServedStartTest() {
    @Test
    fun theAboutButtonOpensTheAssetPageFromTheLocalServerAndThePageClosesIt() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        val library = AppStart.library(AppStart.launch()).get()
        val root = library.window.decorView

        LibraryScreen.tap(root, "Settings")
        // RecyclerView makes views only for rows near the screen, so the list is scrolled to its
        // last row and idled before the About row's text can be found and tapped.
        library.findViewById<RecyclerView>(R.id.settings_recycler_view).let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        shadowOf(Looper.getMainLooper()).idle()
        LibraryScreen.tap(root, "About us")
        val webView = LibraryScreen.waitFor { LibraryScreen.webView(library, "about.html") }
        // The WebView loads the pack's copy of the page from the app's own server.
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith("http://localhost:") && url.contains("/app-assets/"))
        // Fetches the page over HTTP from the test itself, so the check is that the local server
        // really serves the pack's copy.
        assertTrue(URL(url).readText().contains("About this app"))
        // The page covers the library, from its top bar down to the screen's bottom, with its own background.
        val page = library.supportFragmentManager.fragments.single { it is AssetWebViewFragment }.requireView()
        assertEquals(library.findViewById<View>(R.id.m_library_fragment_container).height, page.height)
        // An alpha of 255 is fully opaque, so nothing of the library shows through the page.
        assertEquals(255, (page.background as ColorDrawable).alpha)

        // The page's Close button, as its script calls the bridge.
        (shadowOf(webView).getJavascriptInterface("RichieAndroidJSI") as WebViewJavascriptInterface).messageReceived("richie.close", "{}", "")
        // The close runs through the main looper; a second of its clock lets it finish before the
        // fragments are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, library.supportFragmentManager.fragments.count { it is AssetWebViewFragment })
        assertTrue(LibraryScreen.shown(root).none { it === webView })
    }
}
