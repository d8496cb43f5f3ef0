package fi.selbenix.maggio.library

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.iki.elonen.NanoHTTPD
import fi.selbenix.maggio.library.LibraryScreen.find
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.subjects.BehaviorSubject
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
class NewsFrontStartTest : ServedStartTest() {
    private val feed = "/news/feeds/front.json"
    private val titles = listOf("Welcome to the reader", "The daily paper is out")

    @Test
    fun theFrontShowsTheServedArticlesAndPullToRefreshAsksTheFeedAgain() {
        val (library, front) = LibraryScreen.news()
        fun images() = LibraryScreen.views(front).filterIsInstance<ImageView>().filter { it.drawable != null }
        until { titles.all { title -> find<TextView>(front) { it.text.toString() == title } != null } && images().size == 2 }
        // Both cards lie within the front, which scrolls over their full height, once the rows are laid out.
        until { images().all { it.getGlobalVisibleRect(Rect()) } }
        LibraryScreen.picture(library, "news-front")

        // The user pulls the front down: the feed is asked again.
        val refresh = library.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)
        val asked = AppStart.requests.count { it == feed }
        pull(refresh)
        until { AppStart.requests.count { it == feed } == asked + 1 && !refresh.isRefreshing }

        // A feed that answers 500 leaves the front as it was.
        AppStart.faults[feed] = NanoHTTPD.Response.Status.INTERNAL_ERROR
        pull(refresh)
        until { AppStart.requests.count { it == feed } == asked + 2 && !refresh.isRefreshing }
        assertTrue(titles.all { title -> find<TextView>(front) { it.text.toString() == title }?.isShown == true })
        assertFalse(library.findViewById<View>(R.id.m_news_loading_failed).isShown)

        // The front's view is destroyed and built again while its fragment lives, as under a page pushed over it: only
        // the new view's list is followed, not the old one's too.
        val fragment = FragmentManager.findFragment<News3000Fragment>(front)
        val active = ReflectionHelpers.getField<BehaviorSubject<Boolean>>(fragment, "isActivePublisher")
        fun followers() = ReflectionHelpers.getField<AtomicReference<Array<*>>>(active, "subscribers").get().size
        assertEquals(1, followers())
        val oldView = fragment.requireView()
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        LibraryScreen.settle()
        assertTrue(fragment.view != null && fragment.view !== oldView)
        assertEquals(1, followers())
    }

    private fun pull(refresh: SwipeRefreshLayout) {
        LibraryScreen.touch(refresh, refresh.width / 2f, 20f, *(1..10).map { refresh.width / 2f to 20f + it * 60f }.toTypedArray())
        // The spinner runs its animation (Robolectric steps it by the clock) and hands the refresh on at its end, which
        // the framework reports to the view as it draws; Robolectric draws nothing, so the end is reported here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<View>(refresh, "mCircleView"), "onAnimationEnd")
    }
}
