package fi.selbenix.maggio.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.iki.elonen.NanoHTTPD
import fi.selbenix.maggio.library.NewsStart.find
import fi.selbenix.maggio.library.NewsStart.waitFor
import fi.selbenix.maggio.library.standalone.R
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** The news front from the program's start: the served feed laid out by the asset pack's layouts, pull-to-refresh, a failing feed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsFrontStartTest {
    private val feed = "/news/feeds/front.json"
    private val titles = listOf("Welcome to the reader", "The daily paper is out")

    @Test
    fun theFrontShowsTheServedArticlesAndPullToRefreshAsksTheFeedAgain() {
        val (library, front) = NewsStart.library()
        fun images() = NewsStart.views(front).filterIsInstance<ImageView>().filter { it.drawable != null }
        waitFor { titles.all { title -> find<TextView>(front) { it.text.toString() == title } != null } && images().size == 2 }
        // Both cards lie within the front, which scrolls over their full height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(images().all { it.getGlobalVisibleRect(Rect()) })
        val png = Bitmap.createBitmap(library.window.decorView.width, library.window.decorView.height, Bitmap.Config.ARGB_8888)
        library.window.decorView.draw(Canvas(png))
        File("target/news-front.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The user pulls the front down: the feed is asked again.
        val refresh = library.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)
        val asked = NewsStart.requests.count { it == feed }
        pull(refresh)
        waitFor { NewsStart.requests.count { it == feed } == asked + 1 && !refresh.isRefreshing }

        // A feed that answers 500 leaves the front as it was.
        NewsStart.faults[feed] = NanoHTTPD.Response.Status.INTERNAL_ERROR
        pull(refresh)
        waitFor { NewsStart.requests.count { it == feed } == asked + 2 && !refresh.isRefreshing }
        assertTrue(titles.all { title -> find<TextView>(front) { it.text.toString() == title }?.isShown == true })
        assertFalse(library.findViewById<View>(R.id.m_news_loading_failed).isShown)
    }

    private fun pull(refresh: SwipeRefreshLayout) {
        NewsStart.touch(refresh, refresh.width / 2f, 20f, *(1..10).map { refresh.width / 2f to 20f + it * 60f }.toTypedArray())
        // The spinner runs its animation (Robolectric steps it by the clock) and hands the refresh on at its end, which
        // the framework reports to the view as it draws; Robolectric draws nothing, so the end is reported here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<View>(refresh, "mCircleView"), "onAnimationEnd")
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = NewsStart.startServer()

        @JvmStatic
        @AfterClass
        fun stopServer() = NewsStart.stopServer()
    }
}
