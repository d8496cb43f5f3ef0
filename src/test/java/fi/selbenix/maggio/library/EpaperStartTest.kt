package fi.selbenix.maggio.library

import android.os.Looper
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.reader.IssueReadingActivity
import java.util.UUID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The e-paper from the program's start: a signed-in reader taps the served edition, which is downloaded and opened. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class EpaperStartTest {
    @Test
    fun theEntitledReaderTapsTheEditionWhichIsDownloadedAndOpened() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        val preferences = AndroidVersionUtils.legacyPreferences(app).edit()
        // The login token of the stand-in server's entitled account, as an earlier sign-in stored it.
        preferences.putString(UserProfile.KEY_AUTHORIZATION, "reader-login").commit()

        val launch = AppStart.launch()
        AppStart.idleUntil { shadowOf(launch.get()).peekNextStartedActivity() != null }
        Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch.get()).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()

        val standalone = Provider.editionsStandalone.get()!!
        val id = UUID.fromString("6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e01")
        var edition: Edition? = null
        AppStart.idleUntil {
            standalone.editions.editionProvider?.edition(id) { edition = it }
            edition != null
        }
        assertEquals("acme/daily", edition!!.productTag)
        standalone.openEdition(edition!!)

        var started: String? = null
        AppStart.idleUntil {
            shadowOf(app).nextStartedActivity?.let { started = it.component?.className }
            started == IssueReadingActivity::class.java.name
        }
        assertEquals(listOf(id), standalone.editions.downloadedEditionsProvider.downloadedEditions().map { it.id })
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
