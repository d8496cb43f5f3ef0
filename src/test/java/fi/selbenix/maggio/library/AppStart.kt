package fi.selbenix.maggio.library

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.firebase.FirebaseApp
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.VendorServer

/** What the tests from the program's start share: the stand-in server, the device's givens and the launch. */
object AppStart {
    val server = VendorServer(8099, File("stubs/content"))

    // The hosts the code names (jdk.net.hosts.file maps them to this machine) reach this listener: surefire's start execution.
    val https = System.getProperty("stubserver.httpsPort")?.let { server.httpsListener(it.toInt()) }

    fun startServer() {
        server.start()
        https?.start()
    }

    fun stopServer() {
        https?.stop()
        server.stop()
    }

    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** Gives the app what a device gives it; write more of an earlier start's state into the preferences before [launch]. */
    fun prepare(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // What the manifest's FirebaseInitProvider does on a device; Robolectric installs no providers.
        FirebaseApp.initializeApp(app)
        // What the manifest's InitializationProvider does on a device: the process lifecycle follows the activities.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The push token of an earlier start: without Google Play services no new one can be had here.
        AndroidVersionUtils.legacyPreferences(app).edit().putString("push_instance_token", "token-of-an-earlier-start").commit()
    }

    /** Starts LaunchActivity and waits until the launch has finished. */
    fun launch(): ActivityController<LaunchActivity> {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idleUntil { MaggioStandalone.state == AppState.OK || MaggioStandalone.state == AppState.RECOVERABLE_ERROR }
        assertEquals(AppState.OK, MaggioStandalone.state)
        return launch
    }
}
