package fi.selbenix.maggio.library

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LibraryActivity
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.reader.IssueReadingActivity
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** What the e-paper's tests from the start share: the launch as a signed-in reader, the user's taps and swipes, the screen's picture. */
object EpaperScreen {
    const val DAILY_1 = "6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e01"
    const val SAMPLE = "6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e00"

    /** A phone's screen, on which the latest edition's cover and its button fit. */
    const val PHONE = "w411dp-h891dp"

    private lateinit var library: ActivityController<LibraryActivity>

    /** Starts the program with the login token that an earlier sign-in stored (none: signed out) and shows the library. */
    fun start(loginToken: String?): LibraryActivity {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        LibraryScreen.consentOfAnEarlierStart(app)
        loginToken?.let { AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.KEY_AUTHORIZATION, it).commit() }
        val launch = AppStart.launch()
        AppStart.idleUntil { shadowOf(launch.get()).peekNextStartedActivity() != null }
        library = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch.get()).nextStartedActivity).setup().visible()
        screen = library.get()
        idleFor(1000)
        return library.get()
    }

    /** The activity whose window the screen shows. */
    private var screen: Activity? = null

    /** Moves the main looper's clock on by [ms] while the background work goes on, drawing a frame each step (scrolls and pagers move on a frame). */
    fun idleFor(ms: Long) {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            screen?.window?.decorView?.takeIf { it.width > 0 }?.let { frame(it) }
            Thread.sleep(10)
        }
    }

    /** Lets time pass until [condition] holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) idleFor(100)
        assertTrue(condition())
    }

    /** A frame as the device draws it: at the frame's time, which view animations (a pull-to-refresh spinner) follow. */
    private fun frame(root: View) {
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The views on the screen: shown, and not on a page of a pager that is out of sight. */
    fun shown(activity: Activity): List<View> = views(activity.window.decorView).filter { it.isShown && it.getGlobalVisibleRect(Rect()) }

    private fun idName(view: View): String? = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

    /** The shown views of the app's id [name]. */
    fun byId(activity: Activity, name: String): List<View> = shown(activity).filter { idName(it) == name }

    /** The view of the app's id [name] that is shown, before a layout has given it its size. */
    fun showing(activity: Activity, name: String): View? = views(activity.window.decorView).singleOrNull { it.isShown && idName(it) == name }

    /** The one view of the app's id [name], once it shows. */
    fun one(activity: Activity, name: String): View {
        waitFor { byId(activity, name).size == 1 }
        return byId(activity, name).single()
    }

    /** The text on the screen, or else one that the user can scroll to (a tab at the end of the tab strip). */
    fun byText(activity: Activity, text: String): TextView {
        waitFor { views(activity.window.decorView).any { it is TextView && it.isShown && it.text.toString() == text } }
        return views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.toString() == text }
            .sortedByDescending { it.getGlobalVisibleRect(Rect()) }.first()
    }

    /** A tap on the view (the view itself or the nearest of its parents that takes clicks), and [ms] of the time after it. */
    fun tap(view: View, ms: Long = 300) {
        var target: View = view
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        assertTrue("$view takes no taps", target.performClick())
        shadowOf(Looper.getMainLooper()).idle()
        idleFor(ms)
    }

    fun tap(activity: Activity, text: String) = tap(byText(activity, text))

    /** A finger moving across [view] from ([fromX], [fromY]) to ([toX], [toY]), in fractions of its size. */
    fun swipe(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val start = SystemClock.uptimeMillis()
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

    /** The window as the screen shows it, as target/<name>.png. */
    fun png(activity: Activity, name: String): Bitmap {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    /** The reader that the app started, as Android starts it over the library. */
    fun reader(): ActivityController<IssueReadingActivity> {
        var intent: android.content.Intent? = null
        waitFor {
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { if (it.component?.className == IssueReadingActivity::class.java.name) intent = it }
            intent != null
        }
        library.pause()
        val reader = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().visible()
        screen = reader.get()
        library.stop()
        idleFor(1000)
        return reader
    }

    /** The back button: the reader closes and the library shows again. */
    fun close(reader: ActivityController<IssueReadingActivity>) {
        reader.get().onBackPressed()
        assertTrue(reader.get().isFinishing)
        reader.pause()
        library.restart().resume()
        screen = library.get()
        reader.stop().destroy()
        idleFor(1000)
    }

    /** The grid cell or bookmark cell that shows [text]: a tap on its image. */
    fun tapCell(activity: Activity, text: String, ms: Long = 300) {
        var cell: View = byText(activity, text)
        while (idName(cell) != "m_card_view_wrapper") cell = cell.parent as View
        tap(views(cell).first { idName(it) == "m_image" }, ms)
    }

    /** The page of the edition that the reader's pager shows. */
    fun shownPage(reader: IssueReadingActivity): SpreadView {
        val pager = reader.findViewById<ViewPager>(fi.selbenix.maggio.R.id.maggioReaderSpreadsPager)
        return views(pager).filterIsInstance<SpreadView>().single { it.left == pager.scrollX }
    }

    fun downloadDir(uuid: String) = File(RuntimeEnvironment.getApplication().filesDir, "editions/issues/$uuid")

    fun assertShows(activity: Activity, vararg texts: String) {
        val shown = shown(activity).filterIsInstance<TextView>().map { it.text.toString() }
        for (text in texts) assertTrue("'$text' not in $shown", text in shown)
    }

    fun assertColour(expected: Int, actual: Int) = assertEquals(Integer.toHexString(expected), Integer.toHexString(actual))
}
