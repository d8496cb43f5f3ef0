package fi.selbenix.maggio.library

import android.Manifest
import android.content.Context
import android.os.Looper
import com.google.firebase.FirebaseApp
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.reader.IssueReadingActivity
import java.io.File
import java.net.URL
import java.util.UUID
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

/** The e-paper from the program's start: a signed-in reader taps the served edition, which is downloaded and opened. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class EpaperStartTest {
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun theEntitledReaderTapsTheEditionWhichIsDownloadedAndOpened() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        FirebaseApp.initializeApp(app)
        val preferences = AndroidVersionUtils.legacyPreferences(app).edit()
        preferences.putString("push_instance_token", "token-of-an-earlier-start")
        // The login token of the stand-in server's entitled account, as an earlier sign-in stored it.
        preferences.putString(UserProfile.KEY_AUTHORIZATION, "reader-login").commit()
        // The Editions config as its updater stores it; its own https host is not mapped to this machine in tests.
        app.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE).edit()
            .putString("richieappconfig", URL(server.baseUrl() + "/config/v1?bundle_identifier=" + app.packageName).readText()).commit()

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idleUntil { MaggioStandalone.state == AppState.OK || MaggioStandalone.state == AppState.RECOVERABLE_ERROR }
        assertEquals(AppState.OK, MaggioStandalone.state)
        idleUntil { shadowOf(launch.get()).peekNextStartedActivity() != null }
        Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch.get()).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()

        val standalone = Provider.editionsStandalone.get()!!
        val id = UUID.fromString("6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e01")
        var edition: Edition? = null
        idleUntil {
            standalone.editions.editionProvider?.edition(id) { edition = it }
            edition != null
        }
        assertEquals("acme/daily", edition!!.productTag)
        standalone.openEdition(edition!!)

        var started: String? = null
        idleUntil {
            shadowOf(app).nextStartedActivity?.let { started = it.component?.className }
            started == IssueReadingActivity::class.java.name
        }
        assertEquals(listOf(id), standalone.editions.downloadedEditionsProvider.downloadedEditions().map { it.id })
    }

    companion object {
        private val server = VendorServer(8099, File("stubs/content"))

        @JvmStatic
        @BeforeClass
        fun startServer() {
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
