package fi.selbenix.maggio.library

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.LibraryScreen.idleFor
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.LibraryScreen.views
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.reader.IssueReadingActivity
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** What the e-paper's tests from the start share besides [LibraryScreen]: the launch as a signed-in reader, the reader, the screen's views. */
object EpaperScreen {
    const val DAILY_1 = "6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e01"
    const val SAMPLE = "6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e00"

    /** A phone's screen, on which the latest edition's cover and its button fit. */
    const val PHONE = "w411dp-h891dp"

    /**
     * Set by start; reader() and close() drive it, so start must come first.
     */
    private lateinit var library: ActivityController<LibraryActivity>

    /** Starts the program with the login token that an earlier sign-in stored (none: signed out) and shows the library. */
    fun start(loginToken: String?): LibraryActivity {
        // A null token leaves the preferences as they are. commit() writes at once, before the
        // launch reads them.
        loginToken?.let { AndroidVersionUtils.legacyPreferences(RuntimeEnvironment.getApplication()).edit().putString(UserProfile.KEY_AUTHORIZATION, it).commit() }
        library = LibraryScreen.start()
        // LibraryScreen works on the activity in front; reader() and close() move it along.
        LibraryScreen.screen = library.get()
        idleFor(1000)
        return library.get()
    }

    /** The views on the screen: shown, and not on a page of a pager that is out of sight. */
    fun shown(activity: Activity): List<View> = views(activity.window.decorView).filter { it.isShown && it.getGlobalVisibleRect(Rect()) }

    /**
     * Only positive ids can name a resource; an id with no entry throws, and runCatching turns
     * that into null.
     */
    private fun idName(view: View): String? = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

    /** The shown views of the app's id [name]. */
    fun byId(activity: Activity, name: String): List<View> = shown(activity).filter { idName(it) == name }

    /** The view of the app's id [name] that is shown, before a layout has given it its size. */
    fun showing(activity: Activity, name: String): View? = views(activity.window.decorView).singleOrNull { it.isShown && idName(it) == name }

    /** The one view of the app's id [name], once it shows. */
    fun one(activity: Activity, name: String): View {
        // Waits until exactly one shows, so a view briefly doubled in a transition is not picked.
        until { byId(activity, name).size == 1 }
        return byId(activity, name).single()
    }

    /** The text on the screen, or else one that the user can scroll to (a tab at the end of the tab strip). */
    fun byText(activity: Activity, text: String): TextView {
        until { views(activity.window.decorView).any { it is TextView && it.isShown && it.text.toString() == text } }
        // Sorting by the boolean puts views with a visible rect first; one scrolled out of the
        // strip is taken only if no other matches.
        return views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.toString() == text }
            .sortedByDescending { it.getGlobalVisibleRect(Rect()) }.first()
    }

    fun tap(activity: Activity, text: String) = LibraryScreen.tap(byText(activity, text))

    /** A finger moving across [view] from ([fromX], [fromY]) to ([toX], [toY]), in fractions of its size. */
    fun swipe(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val start = SystemClock.uptimeMillis()
        // Ten moves 10 ms apart along a straight line. For fromX 0.9, toX 0.1 on a 400 px wide
        // view, move 5 is at (0.9 - 0.8 × 5/10) × 400 = 200 px. Each event is recycled once
        // dispatched.
        fun event(action: Int, i: Int) = MotionEvent.obtain(start, start + i * 10L, action,
            (fromX + (toX - fromX) * i / 10) * view.width, (fromY + (toY - fromY) * i / 10) * view.height, 0)
            .also { view.dispatchTouchEvent(it); it.recycle() }
        event(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..10) event(MotionEvent.ACTION_MOVE, i)
        event(MotionEvent.ACTION_UP, 10)
        idleFor(1000)
    }

    fun bitmap(view: ImageView): Bitmap? = (view.drawable as? BitmapDrawable)?.bitmap

    /** The colour of the image that [view] shows, at the middle of its upper half. */
    fun colour(view: ImageView): Int = bitmap(view)!!.let { it.getPixel(it.width / 2, it.height / 4) }

    /** The colour of a served image file, at the middle of its upper half. */
    fun colour(file: String): Int = BitmapFactory.decodeFile(file).let { it.getPixel(it.width / 2, it.height / 4) }

    /** The reader that the app started, as Android starts it over the library. */
    fun reader(): ActivityController<IssueReadingActivity> {
        // In Android's order: the library pauses, the reader is created and shown, then the
        // library stops.
        val intent = LibraryScreen.started(IssueReadingActivity::class.java)
        library.pause()
        val reader = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().visible()
        LibraryScreen.screen = reader.get()
        library.stop()
        idleFor(1000)
        return reader
    }

    /** The back button: the reader closes and the library shows again. */
    fun close(reader: ActivityController<IssueReadingActivity>) {
        // Back must finish the reader; the assertion catches a Back the reader took for something
        // else.
        reader.get().onBackPressed()
        assertTrue(reader.get().isFinishing)
        reader.pause()
        // The library comes back before the reader is stopped and destroyed, the order Android
        // uses.
        library.restart().resume()
        LibraryScreen.screen = library.get()
        reader.stop().destroy()
        idleFor(1000)
    }

    /** The grid cell or bookmark cell that shows [text]: a tap on its image. */
    fun tapCell(activity: Activity, text: String, ms: Long = 300) {
        var cell: View = byText(activity, text)
        // Climbs from the text to its cell's wrapper. A text outside any cell reaches the root and
        // the cast fails.
        while (idName(cell) != "m_card_view_wrapper") cell = cell.parent as View
        LibraryScreen.tap(views(cell).first { idName(it) == "m_image" }, ms)
    }

    /** The page of the edition that the reader's pager shows. */
    fun shownPage(reader: IssueReadingActivity): SpreadView {
        val pager = reader.findViewById<ViewPager>(fi.selbenix.maggio.R.id.maggioReaderSpreadsPager)
        // The shown page is the one whose left edge matches the pager's scroll.
        return views(pager).filterIsInstance<SpreadView>().single { it.left == pager.scrollX }
    }

    /**
     * The app keeps each downloaded edition under filesDir/editions/issues/<uuid>.
     */
    fun downloadDir(uuid: String) = File(RuntimeEnvironment.getApplication().filesDir, "editions/issues/$uuid")

    fun assertShows(activity: Activity, vararg texts: String) {
        val shown = shown(activity).filterIsInstance<TextView>().map { it.text.toString() }
        for (text in texts) assertTrue("'$text' not in $shown", text in shown)
    }

    /**
     * Compared as hex strings, so a failure shows both ARGB values readably.
     */
    fun assertColour(expected: Int, actual: Int) = assertEquals(Integer.toHexString(expected), Integer.toHexString(actual))
}
