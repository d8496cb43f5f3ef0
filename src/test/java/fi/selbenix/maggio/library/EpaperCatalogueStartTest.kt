package fi.selbenix.maggio.library

import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.EpaperScreen.assertColour
import fi.selbenix.maggio.library.EpaperScreen.byId
import fi.selbenix.maggio.library.EpaperScreen.one
import fi.selbenix.maggio.library.EpaperScreen.colour
import fi.selbenix.maggio.library.EpaperScreen.tap
import fi.selbenix.maggio.library.EpaperScreen.waitFor
import java.io.File
import kotlinx.coroutines.launch
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The e-paper catalogue from the program's start: the product tab and the springboard show the served editions; pulling down brings a new one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = EpaperScreen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpaperCatalogueStartTest {
    private val editions = File(content, "editions/acme")

    private fun cover(uuid: String) = colour("$editions/$uuid/cover.png")

    /** The publisher adds a new edition of the product to the catalogue. */
    private fun publish(uuid: String, name: String, publishedAt: String) {
        File(editions, EpaperScreen.DAILY_1).copyRecursively(File(editions, uuid))
        val issues = File(editions, "issues.json")
        issues.writeText(issues.readText().replaceFirst("[", """[
  {"uuid": "$uuid", "published_at": "$publishedAt", "name": "$name", "description": null,
   "product_name": "Acme Daily", "product_tag": "daily", "is_available_free": false, "metadata_version": 1, "package_version": 1},"""))
    }

    @Test
    fun theProductAndSpringboardTabsShowTheEditionsAndPullingDownBringsANewOne() {
        val library = EpaperScreen.start(null)
        tap(library, "E-paper")
        val cover = one(library, "latest_edition_cover") as ImageView
        waitFor { EpaperScreen.bitmap(cover) != null }
        assertColour(cover(EpaperScreen.DAILY_1), colour(cover))
        assertEquals("Daily 1", (one(library, "latest_edition_title") as TextView).text)
        EpaperScreen.png(library, "epaper-product")

        tap(library, "Papers")
        waitFor { byId(library, "m_name").any { (it as TextView).text == "Daily 1" } }
        val springboardCover = one(library, "m_image") as ImageView
        waitFor { EpaperScreen.bitmap(springboardCover) != null }
        assertColour(cover(EpaperScreen.DAILY_1), colour(springboardCover))

        publish("6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e02", "Daily 2", "2024-02-01T06:00:00+0000")
        tap(library, "E-paper")
        val refresh = one(library, "m_issues_refresh_container") as SwipeRefreshLayout
        org.robolectric.shadows.ShadowLog.stream = System.out
        fi.selbenix.common.Log.level = 5
        val seen = java.util.Collections.synchronizedList(mutableListOf<Any>())
        fi.selbenix.common.Scopes.main.launch { Provider.editionsStandalone.get()!!.updateCycleFlow.collect { seen += it } }
        fi.selbenix.common.Scopes.main.launch { Provider.editionsStandalone.get()!!.updateFlow.collect { seen += it } }
        EpaperScreen.idleFor(200)
        run {
            val view = one(library, "m_recycler_view")
            val circle0 = (0 until refresh.childCount).map { refresh.getChildAt(it) }.first { it.javaClass.simpleName == "CircleImageView" }
            val start = android.os.SystemClock.uptimeMillis()
            fun ev(a: Int, i: Int) = android.view.MotionEvent.obtain(start, start + i * 10L, a, view.width / 2f, (0.05f + 0.9f * i / 10) * view.height, 0).also { view.dispatchTouchEvent(it) }
            ev(0, 0); for (i in 1..10) ev(2, i); ev(1, 10)
            for (i in 0 until 15) { println("DEBUG f$i anim=${circle0.animation} top=${circle0.top} refreshing=${refresh.isRefreshing}"); EpaperScreen.idleFor(50) }
        }
        println("DEBUG refreshing=${refresh.isRefreshing} listener=${org.robolectric.util.ReflectionHelpers.getField<Any>(refresh, "mListener")} notify=${org.robolectric.util.ReflectionHelpers.getField<Any>(refresh, "mNotify")} refreshes=${EpaperScreen.views(library.window.decorView).filterIsInstance<SwipeRefreshLayout>().map { "${fi.selbenix.maggio.library.standalone.R.id.m_issues_refresh_container == it.id} ${it.isRefreshing} " + org.robolectric.util.ReflectionHelpers.getField<Any>(it, "mListener") }}")
        val circle = (0 until refresh.childCount).map { refresh.getChildAt(it) }.first { it.javaClass.simpleName == "CircleImageView" }
        for (i in 0 until 5) { println("DEBUG circle vis=${circle.visibility} shown=${circle.isShown} anim=${circle.animation} started=${circle.animation?.hasStarted()} ended=${circle.animation?.hasEnded()} start=${circle.animation?.startTime} now=${android.os.SystemClock.uptimeMillis()} dt=${org.robolectric.util.ReflectionHelpers.getField<Any>(org.robolectric.util.ReflectionHelpers.getField<Any>(circle, "mAttachInfo"), "mDrawingTime")}"); EpaperScreen.idleFor(100) }
        EpaperScreen.idleFor(6000)
        println("DEBUG seen=$seen cycle=${Provider.editionsStandalone.get()!!.updateCycleFlow.replayCache} update=${Provider.editionsStandalone.get()!!.updateFlow.replayCache} refreshing=${refresh.isRefreshing} title=${(byId(library, "latest_edition_title").singleOrNull() as? TextView)?.text}")
        waitFor { byId(library, "latest_edition_title").singleOrNull()?.let { (it as TextView).text } == "Daily 2" }
        assertFalse((one(library, "m_issues_refresh_container") as SwipeRefreshLayout).isRefreshing)
    }

    companion object {
        /** A copy of the stand-in's content, to which the test publishes. */
        private val content: File = Files.createTempDirectory("epaper-content").toFile()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            File("stubs/content").copyRecursively(content)
            System.setProperty("stubserver.content", content.path)
            AppStart.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            AppStart.stopServer()
            content.deleteRecursively()
        }
    }
}
