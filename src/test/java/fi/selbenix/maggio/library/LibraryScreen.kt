package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.swiper.SwiperView
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** The library screen of the tests from the start: opened as LaunchActivity hands over, looked at and tapped as the user does. */
object LibraryScreen {
    /** The activity whose window the screen shows, once a test draws its frames (the e-paper's). */
    var screen: Activity? = null

    /** Moves the main looper's clock on by [ms] while the background work goes on, drawing a frame of [screen] each step. */
    fun idleFor(ms: Long) {
        // Runs in 50 ms steps, so idleFor(120) moves the clock on by 100 ms and anything below 50
        // moves it not at all.
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Nothing is drawn before the window has a width, since a bitmap of width 0 cannot be
            // created.
            screen?.takeIf { it.window.decorView.width > 0 }?.let { frame(it) }
            // A real pause, so threads off the main looper move on with the wall clock.
            Thread.sleep(10)
        }
    }

    /** Runs the main looper with its clock moving (layout, scrolling, posted work) until [value] gives something. */
    fun <T : Any> waitFor(seconds: Long = 60, value: () -> T?): T {
        // The limit is wall-clock time; the looper's clock moves faster or slower than it.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            idleFor(50)
        }
        // One last try after the deadline before the test fails.
        return value() ?: throw AssertionError("not seen in time")
    }

    fun until(seconds: Long = 60, condition: () -> Boolean) {
        // False becomes null, so waitFor keeps polling.
        waitFor(seconds) { condition().takeIf { it } }
    }

    fun settle() = idleFor(500)

    /** The privacy consent of an earlier start, so that no consent page covers the library. */
    fun consentOfAnEarlierStart(app: Application) {
        // commit writes at once, so the consent is stored before the app reads it.
        AndroidVersionUtils.legacyPreferences(app).edit()
            .putInt("privacy_policy_consent_version", 1)
            .putStringSet("privacy_policy_consent_accepted_keys", setOf("analytics"))
            .commit()
    }

    /** The program's start, with an earlier start's consent, up to the library. */
    fun start(): ActivityController<LibraryActivity> {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        consentOfAnEarlierStart(app)
        return AppStart.library(AppStart.launch())
    }

    /** The program's start up to the library, and its front once the front's headlines show. */
    fun news(): Pair<LibraryActivity, ViewGroup> {
        val library = start().get()
        val front = waitFor {
            // The front counts as ready only once its headline shows.
            library.findViewById<ViewGroup>(R.id.m_n3k_content_view)?.takeIf { front -> find<TextView>(front) { it.text.toString() == "Welcome to the reader" } != null }
        }
        return library to front
    }

    /** The view and all views under it. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The views under [root] that show. */
    fun shown(root: View): List<View> = views(root).filter { it.isShown }

    inline fun <reified T : View> find(view: View, matches: (T) -> Boolean = { true }): T? = views(view).filterIsInstance<T>().firstOrNull(matches)

    fun texts(root: View): List<String> =
        views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }

    /** The shown view whose text starts with [text]; lists are scrolled down to it as a swipe would, from the top again at their end. */
    fun find(root: View, text: String): TextView = waitFor {
        // A prefix match: "Read" also finds "Read more".
        views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.startsWith(text) }
            ?: null.also {
                // Each miss scrolls every shown list down by half its height; a list at its end
                // goes back to the top, so it loops until the text shows or time runs out.
                views(root).filterIsInstance<RecyclerView>().filter { it.isShown }
                    .forEach { if (it.canScrollVertically(1)) it.scrollBy(0, it.height / 2) else if (it.canScrollVertically(-1)) it.scrollToPosition(0) }
            }
    }

    /** A tap on the view (the view itself or the nearest of its parents that takes clicks), and [ms] of the time after it. */
    fun tap(view: View, ms: Long = 300) {
        var target: View = view
        // Climbs to the nearest ancestor with a click listener; at the root it stops, and the
        // assertion fails there.
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        assertTrue("$view takes no taps", target.performClick())
        // Posted work runs first, then the clock moves on by ms.
        shadowOf(Looper.getMainLooper()).idle()
        idleFor(ms)
    }

    /** Taps the view that shows [text], or the item that holds it. */
    fun tap(root: View, text: String) = tap(find(root, text), 500)

    /** Taps the shown button [text] (settings' group titles may read the same). */
    fun tapButton(activity: Activity, text: String) {
        // The first find waits for the text and scrolls to it; the exact Button match then skips
        // group titles with the same text.
        find(activity.window.decorView, text)
        tap(views(activity.window.decorView).filterIsInstance<Button>().first { it.isShown && it.text.toString() == text }, 500)
    }

    /** Taps the News group's last tab, the settings. */
    fun openSettings(library: LibraryActivity) {
        val tabs = waitFor {
            views(library.window.decorView).firstOrNull { it.id == R.id.m_sliding_tabs && it.isShown } as ViewGroup?
        }
        val strip = tabs.getChildAt(0) as ViewGroup
        // The strip's last child is the settings tab.
        strip.getChildAt(strip.childCount - 1).performClick()
        settle()
    }

    /** The next activity that the app has started, past the permission requests that Android answers itself. */
    fun nextStarted(): Intent? {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
            // Permission requests are skipped; null once the queue is empty.
            if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return intent
        }
    }

    /** The activity that [action] starts, after those started before it. */
    fun started(app: Application, action: () -> Unit): Intent {
        // Drains earlier starts so that the result is the one made by action.
        while (shadowOf(app).nextStartedActivity != null) Unit
        action()
        return waitFor { shadowOf(app).nextStartedActivity }
    }

    /** The next [activity] that the app starts, past the others. */
    fun started(activity: Class<out Activity>): Intent = waitFor {
        // Starts of other activities are dropped from the queue as it is searched.
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.component?.className == activity.name }
    }

    /** The shown WebView whose page is [page] (WebView draws nothing here: its URL is what it shows). */
    fun webView(activity: Activity, page: String): WebView? =
        views(activity.window.decorView).filterIsInstance<WebView>().lastOrNull { it.isShown && shadowOf(it).lastLoadedUrl?.contains(page) == true }

    /** The page of [webView] navigates to [url]: the WebView hands it to the app's client first. */
    fun follow(webView: WebView, url: String) {
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
        settle()
    }

    /** What a server answers for the URL, asked as the WebView asks: off the main thread, which runs on meanwhile. */
    fun fetch(url: String): String {
        // Reads off the main thread while waitFor keeps the main looper running.
        val answer = CompletableFuture.supplyAsync { URL(url).readText() }
        return waitFor { answer.takeIf { it.isDone } }.get()
    }

    /** The user's finger: down at the view's point (x, y) and along the moves, through the window. */
    fun touch(view: View, x: Float = view.width / 2f, y: Float = view.height / 2f, vararg moves: Pair<Float, Float>) {
        val origin = IntArray(2).also { view.getLocationInWindow(it) }
        // Every event of the gesture shares the down time, as one touch does.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, at: Pair<Float, Float>) = view.rootView.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, origin[0] + at.first, origin[1] + at.second, 0),
        )
        send(MotionEvent.ACTION_DOWN, x to y)
        for (move in moves) {
            // 10 ms between moves, so the gesture has time in it and a finite speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            send(MotionEvent.ACTION_MOVE, move)
        }
        // Lifts at the last move, or where it went down if there were no moves (a tap).
        send(MotionEvent.ACTION_UP, moves.lastOrNull() ?: (x to y))
    }

    /** A swipe from right to left across the view, to its next page. */
    fun swipeLeft(view: View) {
        val y = view.height / 2f
        // Starts 20 px in from the right edge and moves 8 tenths of the width: on a 1000 px view,
        // from 980 to 180.
        touch(view, view.width - 20f, y, *(1..8).map { view.width - 20f - it * view.width / 10f to y }.toTypedArray())
        // The pager settles on the page as the display draws frames; Robolectric draws none, so the frames are drawn here.
        val frame = Canvas(Bitmap.createBitmap(view.rootView.width, view.rootView.height, Bitmap.Config.ARGB_8888))
        // 60 frames of 16 ms, about a second of drawing.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            view.rootView.draw(frame)
        }
    }

    /** Taps the headline on the front; the article swiper that opens. */
    fun openArticle(library: LibraryActivity, front: ViewGroup, title: String): SwiperView {
        touch(find<TextView>(front) { it.text.toString() == title }!!)
        return waitFor { library.supportFragmentManager.findFragmentByTag("NewsArticleFragment")?.view?.let { find<SwiperView>(it) } }
    }

    /** The page's WebView, once it loads the article's URL. */
    fun pageWebView(swiper: SwiperView, page: Int): WebView = waitFor {
        // Page n is the child laid out at n widths: on a 1080 px swiper, page 1 has left 1080.
        val pageView = (0 until swiper.childCount).map { swiper.getChildAt(it) }.firstOrNull { it.left == page * swiper.width }
        // Waits for an http URL; until then the WebView holds some other page.
        pageView?.let { find<WebView>(it) }?.takeIf { shadowOf(it).lastLoadedUrl?.startsWith("http") == true }
    }

    fun pageUrl(swiper: SwiperView, page: Int): String = shadowOf(pageWebView(swiper, page)).lastLoadedUrl

    /** Draws [activity]'s window as the screen draws a frame, at the frame's time, which Robolectric does not; scrolls and animations run on draw. */
    fun frame(activity: Activity): Bitmap {
        val decor = activity.window.decorView
        // Sets the private drawing time to the looper clock, so animations and scrolls that step
        // on draw move to now.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    /** What [activity]'s window shows, as target/[name].png (the test needs GraphicsMode NATIVE). */
    fun picture(activity: Activity, name: String): Bitmap =
        frame(activity).also { bitmap -> File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
