package fi.selbenix.maggio.library

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.startup.InitializationProvider
import com.google.firebase.FirebaseApp
import fi.iki.elonen.NanoHTTPD
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.VendorServer

/** What the tests from the program's start share: the stand-in server, the device's givens and the launch. */
object AppStart {
    /** The paths that the app asked of the stand-in, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Paths that the stand-in answers with this status instead: the test's own fault. */
    val faults = ConcurrentHashMap<String, NanoHTTPD.Response.Status>()

    /** A test that changes what the stand-in serves points stubserver.content at a copy of stubs/content first. */
    val server: VendorServer by lazy {
        // The port is fixed at 8099. The content directory is read only when server is first
        // touched, so setting stubserver.content after that in the same JVM has no effect.
        object : VendorServer(8099, File(System.getProperty("stubserver.content", "stubs/content"))) {
            override fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
                // Faulted paths are recorded as well, so a test can see that they were asked for.
                requests += session.uri
                // A faulted path gets its status with an empty JSON object and never reaches the
                // stub's content.
                faults[session.uri]?.let { return NanoHTTPD.newFixedLengthResponse(it, "application/json", "{}") }
                return super.serve(session)
            }
        }
    }

    // The hosts the code names (jdk.net.hosts.file maps them to this machine) reach this listener: surefire's start execution.
    val https by lazy { System.getProperty("stubserver.httpsPort")?.let { server.httpsListener(it.toInt()) } }

    fun startServer() {
        server.start()
        https?.start()
    }

    fun stopServer() {
        https?.stop()
        server.stop()
    }

    /** A copy of stubs/content for the stand-in, whose served app config starts with [keys] (JSON members, comma-ended). */
    fun serveConfigWith(keys: String) {
        val content = Files.createTempDirectory("content").toFile()
        File("stubs/content").copyRecursively(content, overwrite = true)
        val config = File(content, "appconfig/fi.keskihame.json")
        // Only the first "{" gets the keys after it. The keys must end with a comma: for example
        // "\"a\":1," gives "{\n\"a\":1," followed by the original members.
        config.writeText(config.readText().replaceFirst("{", "{\n$keys"))
        System.setProperty("stubserver.content", content.path)
    }

    /** Gives the app what a device gives it; write more of an earlier start's state into the preferences before [launch]. */
    fun prepare(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // What the manifest's FirebaseInitProvider and InitializationProvider (ProcessLifecycleOwner) do on a device;
        // Robolectric installs no providers.
        FirebaseApp.initializeApp(app)
        // Runs androidx startup's initializers, which include ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The push token of an earlier start: without Google Play services no new one can be had here.
        AndroidVersionUtils.legacyPreferences(app).edit().putString("push_instance_token", "token-of-an-earlier-start").commit()
    }

    /** Starts LaunchActivity, with the [intent] Android delivers it if any, and waits until the launch has finished. */
    fun launch(intent: Intent? = null): ActivityController<LaunchActivity> {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
        // Waiting for either end state lets a failed launch show up as the assert below rather
        // than as a timeout.
        LibraryScreen.until { MaggioStandalone.state == AppState.OK || MaggioStandalone.state == AppState.RECOVERABLE_ERROR }
        assertEquals(AppState.OK, MaggioStandalone.state)
        return launch
    }

    /** Shows the LibraryActivity that [launch] hands over to (a link, a return or the launcher's), as [launch] finishes. */
    fun library(launch: ActivityController<LaunchActivity>): ActivityController<LibraryActivity> {
        val next = LibraryScreen.waitFor { LibraryScreen.nextStarted() }
        assertEquals(LibraryActivity::class.java.name, next.component!!.className)
        val library = Robolectric.buildActivity(LibraryActivity::class.java, next).setup()
        // LaunchActivity is destroyed only after the library is set up, in the order Android uses
        // when one activity hands over to the next.
        launch.pause().stop().destroy()
        LibraryScreen.settle()
        return library
    }

    /**
     * Android starts LaunchActivity with [intent] in a new task, which clears the old one: [previous] pauses, the new
     * LibraryActivity comes up, then the old one is destroyed.
     */
    fun relaunch(intent: Intent, previous: ActivityController<LibraryActivity>? = null): ActivityController<LibraryActivity> {
        previous?.pause()
        // previous stops and is destroyed only once the new library is up.
        return library(launch(intent)).also { previous?.stop()?.destroy() }
    }

    /** Installs the device's default browser, which opens https links; returns its package. */
    fun browser(app: Application): String {
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "org.example.browser.Browser" }
            isDefault = true
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://")), browser)
        return browser.activityInfo.packageName
    }
}

/** A start test's class: the stand-in serves while its tests run (a test that serves other content starts it itself). */
abstract class ServedStartTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = AppStart.startServer()

        @JvmStatic
        @AfterClass
        fun stopServer() = AppStart.stopServer()
    }
}
