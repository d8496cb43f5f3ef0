package fi.selbenix.maggio.library

import android.Manifest
import android.os.Looper
import com.google.firebase.FirebaseApp
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.VendorServer

/** The program's start: LibraryApplication, then LaunchActivity, which hands over to LibraryActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class StartTest {
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun theAppStartsWithTheServedConfigAndOpensTheLibrary() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // What the manifest's FirebaseInitProvider does on a device; Robolectric installs no providers.
        FirebaseApp.initializeApp(app)
        // The push token of an earlier start: without Google Play services no new one can be had here.
        AndroidVersionUtils.legacyPreferences(app).edit().putString("push_instance_token", "token-of-an-earlier-start").commit()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idleUntil { MaggioStandalone.state == AppState.OK || MaggioStandalone.state == AppState.RECOVERABLE_ERROR }
        assertEquals(AppState.OK, MaggioStandalone.state)

        idleUntil { shadowOf(launch.get()).peekNextStartedActivity() != null }
        val next = shadowOf(launch.get()).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, next.component!!.className)
        val library = Robolectric.buildActivity(LibraryActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(library.window.decorView.isShown)
        fun texts(view: android.view.View): List<String> = when (view) {
            is android.widget.TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.isShown }
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        val visible = texts(library.window.decorView)
        println("Visible texts: $visible")
        // The served config's tabs, and the e-paper's bookmarks and downloads tabs.
        assertTrue(visible.containsAll(listOf("Front", "E-paper", "Bookmarks", "Downloads")))
    }

    companion object {
        private val server = VendorServer(8099, File("stubs/content"))

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // The ad server's address as the ad library reads it for a test run.
            System.setProperty("TEST_RUNNER_SERVER_URL", server.baseUrl() + "/")
            server.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
        }
    }
}
