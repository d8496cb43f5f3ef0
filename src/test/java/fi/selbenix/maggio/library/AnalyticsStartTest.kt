package fi.selbenix.maggio.library

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.view.View
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.maggio.library.standalone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.VendorServer

/** Analytics from the program's start: HttpEventLogger posts the app's events as the served analytics_configuration says. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class AnalyticsStartTest : ServedStartTest() {
    /**
     * Reads a private field of VendorServer by reflection. T is not checked, so the caller must
     * name the field's real type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> serverState(name: String) = VendorServer::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(AppStart.server) as T

    /**
     * toList() copies the stream's events, so posts that arrive later do not change the result. A
     * stream that was never posted gives an empty list.
     */
    private fun posted(stream: String): List<JsonObject> = serverState<Map<String, List<JsonObject>>>("analytics")[stream].orEmpty().toList()

    private fun posted(stream: String, event: String) = posted(stream).filter { it["event"].asString == event }

    @Test
    fun theAppsEventsArePostedWithTheBoundParametersAndNotWhereConsentIsMissing() {
        val app = RuntimeEnvironment.getApplication()
        // The user allowed analytics at an earlier start, but not ads.
        LibraryScreen.consentOfAnEarlierStart(app)
        val (library, front) = LibraryScreen.news()

        LibraryScreen.until { posted("app", "Did Launch To Foreground").isNotEmpty() }
        val launch = posted("app", "Did Launch To Foreground").single()
        assertEquals("fi.keskihame", launch["app"].asString)
        // The device is named by the user token that the ad server gave out.
        assertTrue(serverState<Map<String, List<JsonElement>>>("adUsers").containsKey(launch["device"].asString))
        // The bound parameter follows the ads consent.
        assertFalse(launch["personalized_ads"].asBoolean)

        // The user opens an article from the front.
        LibraryScreen.openArticle(library, front, "Welcome to the reader")
        LibraryScreen.until { posted("app", "Article: page view started").isNotEmpty() }
        val view = posted("app", "Article: page view started").single()
        assertEquals("welcome", view["article"].asString)
        // The launch and the page view share one session.
        assertEquals(launch["session"], view["session"])

        // The user shares it and picks an app on Android's share sheet, which tells the app that app.
        val share = library.findViewById<View>(R.id.m_articles_top_scroll_bar_share_article_button)
        LibraryScreen.until { share.isShown }
        val sheet = LibraryScreen.started(app) { share.performClick() }
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        val chosen = Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "com.example.mail.Compose"))
        // Sends the chooser's result intent, as the share sheet does once an app is picked. This
        // is what reports the chosen component.
        sheet.getParcelableExtra<IntentSender>(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)!!.sendIntent(app, 0, chosen, null, null)
        LibraryScreen.until { posted("app", "Article: shared").isNotEmpty() }
        val shared = posted("app", "Article: shared").single()
        assertEquals("welcome", shared["article"].asString)
        assertEquals("com.example.mail", shared["target"].asString)

        // The requests that need the ads consent were not sent.
        assertNull(serverState<Map<String, List<JsonObject>>>("analytics")["marketing"])
    }
}
