package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import android.widget.Button
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests of sign-in, paywall and welcome pages do besides [LibraryScreen]: follow the app through its returns and pages. */
object AppScreen {
    /** The LibraryActivity that [launch] hands over to (launched by a link, a return or the launcher), created as Android creates it. */
    fun library(launch: Activity): ActivityController<LibraryActivity> {
        var next: Intent? = null
        AppStart.idleUntil { next = next ?: nextStarted(); next != null }
        assertEquals(LibraryActivity::class.java.name, next!!.component!!.className)
        return Robolectric.buildActivity(LibraryActivity::class.java, next).setup().also { LibraryScreen.settle() }
    }

    /** Android opens LaunchActivity for [intent]; returns the library it hands over to. */
    fun relaunch(intent: Intent): ActivityController<LibraryActivity> =
        library(Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get())

    /** The next activity that the app has started, past the permission requests that Android answers itself. */
    fun nextStarted(): Intent? {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
            if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return intent
        }
    }

    /** Taps the shown button [text] (settings' group titles may read the same). */
    fun tapButton(activity: Activity, text: String) {
        LibraryScreen.find(activity.window.decorView, text)
        LibraryScreen.views(activity.window.decorView).filterIsInstance<Button>().first { it.isShown && it.text.toString() == text }.performClick()
        LibraryScreen.settle()
    }

    /** The shown WebView whose page is [page] (WebView draws nothing here: its URL is what it shows). */
    fun webView(activity: Activity, page: String): WebView? =
        LibraryScreen.views(activity.window.decorView).filterIsInstance<WebView>().lastOrNull { it.isShown && shadowOf(it).lastLoadedUrl?.contains(page) == true }

    /** The page of [webView] navigates to [url]: the WebView hands it to the app's client first. */
    fun follow(webView: WebView, url: String) {
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
        LibraryScreen.settle()
    }

    /** What the server at [url] answers, fetched off the main thread while that thread keeps running. */
    fun fetch(url: String): String {
        var text: String? = null
        Thread { text = try { URL(url).readText() } catch (e: Exception) { e.toString() } }.start()
        return LibraryScreen.waitFor { text }
    }

    /** A copy of stubs/content for the stand-in, whose served app config starts with [keys] (JSON members, comma-ended). */
    fun serveConfigWith(keys: String) {
        val content = Files.createTempDirectory("content").toFile()
        File("stubs/content").copyRecursively(content, overwrite = true)
        val config = File(content, "appconfig/fi.keskihame.json")
        config.writeText(config.readText().replaceFirst("{", "{\n$keys"))
        System.setProperty("stubserver.content", content.path)
    }
}
