package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests from the program's start do on the screen: open the library, read and tap what shows, follow a page's links. */
object AppScreen {
    /** The LibraryActivity that the launch hands over to, created as Android creates it. */
    fun library(launch: Activity): ActivityController<LibraryActivity> {
        var next: Intent? = null
        AppStart.idleUntil { next = next ?: nextStarted(); next != null }
        assertEquals(LibraryActivity::class.java.name, next!!.component!!.className)
        return Robolectric.buildActivity(LibraryActivity::class.java, next).setup().also { idle() }
    }

    /** The next activity that the app has started, past the permission requests that Android answers itself. */
    fun nextStarted(): Intent? {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
            if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return intent
        }
    }

    /** Runs what is due in the next [millis] ms of the main thread's clock (pagers, fades, posted work). */
    fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun texts(activity: Activity): List<String> =
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }

    /** Taps the shown text [text]: the touch reaches its nearest clickable view. */
    fun tap(activity: Activity, text: String) {
        var target: View = views(activity.window.decorView).filterIsInstance<TextView>().last { it.isShown && it.text.toString() == text }
        while (!target.isClickable) target = target.parent as View
        target.performClick()
        idle()
    }

    /** Taps the settings tab: the last of the library's tab strip (the fifth, with the served config's tabs). */
    fun openSettings(library: Activity) {
        AppStart.idleUntil { (library.findViewById<ViewGroup>(R.id.m_sliding_tabs)?.getChildAt(0) as? ViewGroup)?.childCount ?: 0 > 0 }
        val strip = library.findViewById<ViewGroup>(R.id.m_sliding_tabs)!!.getChildAt(0) as ViewGroup
        strip.getChildAt(strip.childCount - 1).performClick()
        idle(2000)
    }

    /** The shown WebView whose page is [page] (WebView draws nothing here: its URL is what it shows). */
    fun webView(activity: Activity, page: String): WebView? =
        views(activity.window.decorView).filterIsInstance<WebView>().lastOrNull { it.isShown && shadowOf(it).lastLoadedUrl?.contains(page) == true }

    /** The page of [webView] navigates to [url]: the WebView hands it to the app's client first. */
    fun follow(webView: WebView, url: String) {
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
        idle()
    }

    /** What the server at [url] answers, fetched off the main thread while that thread keeps running. */
    fun fetch(url: String): String {
        var text: String? = null
        Thread { text = URL(url).readText() }.start()
        AppStart.idleUntil { text != null }
        return text!!
    }
}
