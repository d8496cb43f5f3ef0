package fi.selbenix.maggio.library

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import fi.selbenix.maggio.library.ui.LaunchActivity
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tab of URL content: the served page, with the login token in its fragment once the reader has signed in, and a file input on it opens the chooser. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class WebTabStartTest : ServedStartTest() {
    @Test
    fun theEventsTabLoadsTheServedPageAndReloadsItWithTheTokenOnSignIn() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        val library = AppStart.library(AppStart.launch()).get()

        LibraryScreen.tap(library.window.decorView, "Events")
        val page = "${AppStart.server.baseUrl()}/web/events.html"
        val webView = LibraryScreen.waitFor { LibraryScreen.webView(library, page) }
        // Signed out, there is no token to hand on.
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertTrue(URL(page).readText().contains("Local events"))

        // The sign-in page returns to the app with the account's login token, as it does from a browser.
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("keskihame://login?token=reader-login"))).setup()
        val entitlements = Provider.async?.entitlementsProvider?.get()!!
        LibraryScreen.until { entitlements.jwt != null && shadowOf(webView).lastLoadedUrl != page && shadowOf(webView).lastLoadedUrl != "about:blank" }
        val reloaded = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals("token=${entitlements.jwt}", reloaded.fragment)
        assertEquals(page, reloaded.buildUpon().fragment(null).build().toString())

        // The reader taps a file input for a photo on the page: the tab opens the chooser.
        val photo = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val chooser = LibraryScreen.started(app) {
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback<Array<Uri>> { }, photo))
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }
}
