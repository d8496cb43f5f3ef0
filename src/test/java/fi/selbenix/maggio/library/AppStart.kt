package fi.selbenix.maggio.library

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.firebase.FirebaseApp
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.VendorServer

/** What the tests from the program's start share: the stand-in server, the device's givens and the launch. */
object AppStart {
    /** A test that changes what the stand-in serves points stubserver.content at a copy of stubs/content first. */
    val server = VendorServer(8099, File(System.getProperty("stubserver.content", "stubs/content")))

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

    fun idleUntil(seconds: Long = 60, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            // The main looper's clock moves as the real one does, so delayed tasks and animations run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** Gives the app what a device gives it; write more of an earlier start's state into the preferences before [launch]. */
    fun prepare(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // What the manifest's FirebaseInitProvider and InitializationProvider (ProcessLifecycleOwner) do on a device;
        // Robolectric installs no providers.
        FirebaseApp.initializeApp(app)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The push token of an earlier start: without Google Play services no new one can be had here.
        AndroidVersionUtils.legacyPreferences(app).edit().putString("push_instance_token", "token-of-an-earlier-start").commit()
    }

    /** Launches, then shows LibraryActivity as LaunchActivity hands over to it and finishes. */
    fun openLibrary(): ActivityController<LibraryActivity> {
        val launch = launch()
        idleUntil { shadowOf(launch.get()).peekNextStartedActivity() != null }
        val library = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch.get()).nextStartedActivity).setup()
        launch.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        return library
    }

    /** The views under [root] that show. */
    fun shownViews(root: View): List<View> = if (!root.isShown) emptyList() else
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shownViews(group.getChildAt(it)) } } ?: emptyList())

    /** A user's tap on the shown [text]: the click goes to the innermost clickable view that holds it. */
    fun tap(root: View, text: String) {
        val label: View = shownViews(root).filterIsInstance<TextView>().first { it.text.toString() == text }
        generateSequence(label) { it.parent as? View }.first { it.isClickable }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Draws [activity]'s window as the screen draws a frame, which Robolectric does not; scrolls and animations run on draw. */
    fun frame(activity: Activity): Bitmap {
        val decor = activity.window.decorView
        return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    /** What [activity]'s window shows, as target/[name].png (the test needs GraphicsMode NATIVE). */
    fun picture(activity: Activity, name: String) {
        File("target/$name.png").outputStream().use { frame(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Starts LaunchActivity, with the [intent] Android delivers it if any, and waits until the launch has finished. */
    fun launch(intent: Intent? = null): ActivityController<LaunchActivity> {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
        idleUntil { MaggioStandalone.state == AppState.OK || MaggioStandalone.state == AppState.RECOVERABLE_ERROR }
        assertEquals(AppState.OK, MaggioStandalone.state)
        return launch
    }

    /** Starts the LibraryActivity that [launch] hands over to. */
    fun library(launch: ActivityController<LaunchActivity>): ActivityController<LibraryActivity> {
        idleUntil { shadowOf(launch.get()).peekNextStartedActivity() != null }
        val next = shadowOf(launch.get()).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(LibraryActivity::class.java, next).setup()
    }

    /**
     * Android starts LaunchActivity with [intent] in a new task, which clears the old one: [previous] pauses, the new
     * LibraryActivity comes up, then the old one is destroyed.
     */
    fun relaunch(intent: Intent, previous: ActivityController<LibraryActivity>?): ActivityController<LibraryActivity> {
        previous?.pause()
        return library(launch(intent)).also { previous?.stop()?.destroy() }
    }

    /** The views in [root]'s tree. */
    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    /** The views of type [T] in [root]'s tree. */
    inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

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
