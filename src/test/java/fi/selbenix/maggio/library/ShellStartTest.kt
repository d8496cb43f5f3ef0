/*
 * Starts the app against the served config, then walks the shown views of the library window: it
 * takes the one tab strip and the pager whose adapter is the LibraryPageAdapter, taps every tab
 * and checks where the pager settles. It then leaves the pager on the settings tab, saves a
 * picture of it and checks its card buttons.
 */
package fi.selbenix.maggio.library

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The library shell as it shows: the tab strip's titles, a tap on each tab, the settings page's card buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellStartTest : ServedStartTest() {
    @Test
    fun eachTabShowsItsTitleAndATapOnItSettlesThePagerOnItsPage() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        val library = AppStart.library(AppStart.launch()).get()
        val root = library.window.decorView

        // single() fails the test if no tab strip is shown or more than one is.
        val strip = LibraryScreen.shown(root).filterIsInstance<SlidingTabLayout>().single()
        val tabs = LibraryScreen.shown(strip).filterIsInstance<TextView>()
        assertEquals(listOf("Front", "E-paper", "Bookmarks", "Downloads", "Settings"), tabs.map { it.text.toString() })
        // Other pagers may be shown, so the library pager is picked out by its adapter.
        val pager = LibraryScreen.shown(root).filterIsInstance<ViewPager>().single { it.adapter is LibraryPageAdapter }
        // Tapping from last to first means each tap asks for a page other than the one before.
        for ((position, tab) in tabs.withIndex().reversed()) {
            tab.performClick()
            // A second of main-looper time lets the pager's scroll to the page finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // A frame lays the pager out again, so width and scrollX are current.
            LibraryScreen.frame(library)
            assertEquals(position, pager.currentItem)
            // Pages sit side by side, so a width of 1080 puts position 3 at scrollX 3240.
            assertEquals(position * pager.width, pager.scrollX)
        }

        // The loop ends on Front, so this tap moves the pager to Settings.
        tabs.last().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        LibraryScreen.picture(library, "shell-settings")
        // As a tab, the settings page has nothing to close.
        assertTrue(LibraryScreen.shown(root).none { it is Button && it.text.toString() == "Close" })
        // Each card button's label reads on its card.
        for (label in listOf("Sign in", "Manage notifications")) {
            val button = LibraryScreen.find(root, label)
            // Climbs from the button through its parents to the first view with a plain colour
            // background; first() throws if there is none.
            val card = generateSequence(button as View) { it.parent as? View }.first { it.background is ColorDrawable }
            assertNotEquals((card.background as ColorDrawable).color, button.currentTextColor)
        }
    }
}
