package fi.selbenix.maggio.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import fi.iki.elonen.NanoHTTPD
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.swiper.SwiperView
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.VendorServer

/** What the news tests from the program's start share: the stand-in with the test's own faults, the library, the user's touches. */
object NewsStart {
    /** The paths that the app asked of the stand-in, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Paths that the stand-in answers with this status instead: the test's own fault. */
    val faults = ConcurrentHashMap<String, NanoHTTPD.Response.Status>()

    val server = object : VendorServer(8099, File("stubs/content")) {
        override fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
            requests += session.uri
            faults[session.uri]?.let { return NanoHTTPD.newFixedLengthResponse(it, "application/json", "{}") }
            return super.serve(session)
        }
    }
    private val https = System.getProperty("stubserver.httpsPort")?.let { server.httpsListener(it.toInt()) }

    fun startServer() {
        server.start()
        https?.start()
    }

    fun stopServer() {
        https?.stop()
        server.stop()
    }

    /** The program's start up to the library, and its front once the front's headlines show. */
    fun library(): Pair<LibraryActivity, ViewGroup> {
        AppStart.prepare(RuntimeEnvironment.getApplication())
        LibraryScreen.consentOfAnEarlierStart(RuntimeEnvironment.getApplication())
        val launch = AppStart.launch()
        AppStart.idleUntil { shadowOf(launch.get()).peekNextStartedActivity() != null }
        val library = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch.get()).nextStartedActivity).setup().get()
        val front = LibraryScreen.waitFor {
            library.findViewById<ViewGroup>(R.id.m_n3k_content_view)?.takeIf { front -> find<TextView>(front) { it.text.toString() == "Welcome to the reader" } != null }
        }
        return library to front
    }

    /** Waits, moving the clock, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** The user's finger: down at the view's point (x, y) and along the moves, through the window. */
    fun touch(view: View, x: Float, y: Float, vararg moves: Pair<Float, Float>) {
        val origin = IntArray(2).also { view.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, at: Pair<Float, Float>) = view.rootView.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, origin[0] + at.first, origin[1] + at.second, 0),
        )
        send(MotionEvent.ACTION_DOWN, x to y)
        for (move in moves) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            send(MotionEvent.ACTION_MOVE, move)
        }
        send(MotionEvent.ACTION_UP, moves.lastOrNull() ?: (x to y))
    }

    fun tap(view: View) = touch(view, view.width / 2f, view.height / 2f)

    /** A swipe from right to left across the view, to its next page. */
    fun swipeLeft(view: View) {
        val y = view.height / 2f
        touch(view, view.width - 20f, y, *(1..8).map { view.width - 20f - it * view.width / 10f to y }.toTypedArray())
        // The pager settles on the page as the display draws frames; Robolectric draws none, so the frames are drawn here.
        val frame = Canvas(Bitmap.createBitmap(view.rootView.width, view.rootView.height, Bitmap.Config.ARGB_8888))
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            view.rootView.draw(frame)
        }
    }

    /** The view and all views under it. */
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : View> find(view: View, matches: (T) -> Boolean = { true }): T? = views(view).filterIsInstance<T>().firstOrNull(matches)

    /** Taps the headline on the front; the article swiper that opens. */
    fun openArticle(library: LibraryActivity, front: ViewGroup, title: String): SwiperView {
        tap(find<TextView>(front) { it.text.toString() == title }!!)
        var swiper: SwiperView? = null
        waitFor {
            swiper = library.supportFragmentManager.findFragmentByTag("NewsArticleFragment")?.view?.let { find<SwiperView>(it) }
            swiper != null
        }
        return swiper!!
    }

    /** The page's WebView, once it loads the article's URL. */
    fun pageWebView(swiper: SwiperView, page: Int): WebView {
        var webView: WebView? = null
        waitFor {
            val pageView = (0 until swiper.childCount).map { swiper.getChildAt(it) }.firstOrNull { it.left == page * swiper.width }
            webView = pageView?.let { find<WebView>(it) }?.takeIf { shadowOf(it).lastLoadedUrl?.startsWith("http") == true }
            webView != null
        }
        return webView!!
    }

    fun pageUrl(swiper: SwiperView, page: Int): String = shadowOf(pageWebView(swiper, page)).lastLoadedUrl

    /** What a server answers for the URL, asked as the WebView asks: off the main thread, which runs on meanwhile. */
    fun fetch(url: String): String {
        val answer = CompletableFuture.supplyAsync { URL(url).readText() }
        waitFor { answer.isDone }
        return answer.get()
    }
}
