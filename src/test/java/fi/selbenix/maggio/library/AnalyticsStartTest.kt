package fi.selbenix.maggio.library

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.VendorServer

/** Analytics from the program's start: HttpEventLogger posts the app's events as the served analytics_configuration says. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class AnalyticsStartTest {
    @Suppress("UNCHECKED_CAST")
    private fun <T> serverState(name: String) = VendorServer::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(AppStart.server) as T

    private fun posted(stream: String): List<JsonObject> = serverState<Map<String, List<JsonObject>>>("analytics")[stream].orEmpty().toList()

    private fun posted(stream: String, event: String) = posted(stream).filter { it["event"].asString == event }

    @Test
    fun theAppsEventsArePostedWithTheBoundParametersAndNotWhereConsentIsMissing() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        // The user allowed analytics at an earlier start, but not ads.
        LibraryScreen.consentOfAnEarlierStart(app)
        AppStart.launch()

        AppStart.idleUntil { posted("events", "Did Launch To Foreground").isNotEmpty() }
        val launch = posted("events", "Did Launch To Foreground").single()
        assertEquals("fi.keskihame", launch["app"].asString)
        // The device is named by the user token that the ad server gave out.
        assertTrue(serverState<Map<String, List<JsonElement>>>("adUsers").containsKey(launch["device"].asString))
        // The bound parameter follows the ads consent, and the request that needs it is not sent.
        assertFalse(launch["personalized_ads"].asBoolean)
        assertNull(serverState<Map<String, List<JsonObject>>>("analytics")["marketing"])
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = AppStart.startServer()

        @JvmStatic
        @AfterClass
        fun stopServer() = AppStart.stopServer()
    }
}
