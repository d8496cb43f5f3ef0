package fi.selbenix.maggio.library

import android.webkit.WebView
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.webview.WebViewJavascriptInterface
import fi.selbenix.maggio.library.ui.PrivacyPolicyFragment
import java.net.URL
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The privacy consent from the program's start: the first launch asks, the choice is stored and followed, settings ask again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class PrivacyConsentStartTest : ServedStartTest() {
    @Test
    fun theFirstLaunchAsksForConsentWhichIsStoredFollowedAndAskedAgainFromSettings() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        // Unlike the other tests, this one stores no earlier consent, so this launch is a first
        // one and asks.
        val library = AppStart.library(AppStart.launch()).get()

        // The asset pack's consent page, modal over the library, served by the app's own local server.
        val page = LibraryScreen.waitFor { library.supportFragmentManager.findFragmentByTag("privacy consent") as PrivacyPolicyFragment? }
        val webView = LibraryScreen.views(page.requireView()).filterIsInstance<WebView>().single()
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.endsWith("privacy-policy.html"))
        assertTrue(URL(url).readText().contains("richie.setConsent"))
        val analytics = Provider.async!!.analyticsContextProvider.get()!!
        // Before any choice, the analytics context carries an opt-out.
        assertEquals(true, analytics.analyticsContext()["CCPAOptOut"])

        // The page's script calls the bridge on the web view's own thread, as a WebView does.
        val bridge = shadowOf(webView).getJavascriptInterface("RichieAndroidJSI") as WebViewJavascriptInterface
        // thread().join() runs the call on a new thread and waits for it. Any work it posts to the
        // main looper runs on settle or until.
        fun send(parameters: String) = thread { bridge.messageReceived("richie.setConsent", parameters, "") }.join()

        // A message that is no JSON is dropped: nothing is stored and the page stays.
        send("accept")
        LibraryScreen.settle()
        // Nothing is stored, so the preference has no key at all.
        assertFalse(preferences.contains("privacy_policy_consent_version"))
        assertTrue(page.isAdded)

        // Accept all: the choice is stored, the page closes and the analytics attribute follows.
        send("""{"payload": {"accepted_keys": ["analytics", "ads"], "iab_string": "", "us_string": "1YNN"}}""")
        LibraryScreen.until { !page.isAdded }
        // The stored consent version is 1; -1 would mean nothing was stored.
        assertEquals(1, preferences.getInt("privacy_policy_consent_version", -1))
        assertEquals(setOf("analytics", "ads"), preferences.getStringSet("privacy_policy_consent_accepted_keys", null))
        // Accepting flips the opt-out to false.
        assertEquals(false, analytics.analyticsContext()["CCPAOptOut"])

        // Settings' manage-consent item opens the page again.
        LibraryScreen.openSettings(library)
        LibraryScreen.tap(library.window.decorView, "Manage privacy consent")
        val again = LibraryScreen.waitFor { library.supportFragmentManager.findFragmentByTag("privacy consent") as PrivacyPolicyFragment? }
        // This is a new fragment instance, not the closed one re-added.
        assertTrue(again !== page && again.isAdded)
    }
}
