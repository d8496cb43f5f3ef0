/*
 * Runs LaunchActivity until it starts its next activity, checks that this is LibraryActivity and
 * that the launch progress bar is full, then builds LibraryActivity from that same intent and
 * checks the tab titles it shows.
 */
package fi.selbenix.maggio.library

import android.os.Looper
import android.widget.ProgressBar
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The program's start: LibraryApplication, then LaunchActivity, which hands over to LibraryActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : ServedStartTest() {
    @Test
    fun theAppStartsWithTheServedConfigAndOpensTheLibrary() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        val launch = AppStart.launch()

        // Peeking leaves the started intent in place for the next line to take.
        LibraryScreen.until { shadowOf(launch.get()).peekNextStartedActivity() != null }
        val next = shadowOf(launch.get()).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, next.component!!.className)
        // The launch's last step fills its progress bar.
        val progress = launch.get().findViewById<ProgressBar>(R.id.launch_activity_progress_bar)
        assertEquals(progress.max, progress.progress)
        // The intent is the one LaunchActivity started, so any extras it put in reach the library.
        val library = Robolectric.buildActivity(LibraryActivity::class.java, next).setup().get()
        // Idling runs posted work so the tabs are on screen before their texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(library.window.decorView.isShown)
        val visible = LibraryScreen.texts(library.window.decorView)
        // Prints the texts to the test output, to see what showed when the check below fails.
        println("Visible texts: $visible")
        LibraryScreen.picture(library, "start-library")
        // The served config's tabs, and the e-paper's bookmarks and downloads tabs and the settings tab.
        assertTrue(visible.containsAll(listOf("Front", "E-paper", "Bookmarks", "Downloads", "Settings")))
    }
}
