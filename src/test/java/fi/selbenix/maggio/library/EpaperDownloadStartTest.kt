package fi.selbenix.maggio.library

import android.view.View
import android.widget.TextView
import fi.selbenix.maggio.library.EpaperScreen.byId
import fi.selbenix.maggio.library.EpaperScreen.one
import fi.selbenix.maggio.library.EpaperScreen.downloadDir
import fi.selbenix.maggio.library.EpaperScreen.tap
import fi.selbenix.maggio.library.EpaperScreen.tapCell
import fi.selbenix.maggio.library.EpaperScreen.waitFor
import fi.selbenix.maggio.reader.IssueReadingActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Downloads by tap from the program's start, for a reader without the product: the paid edition is refused, the free one downloads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = EpaperScreen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpaperDownloadStartTest {
    @Test
    fun aReaderWithoutTheProductIsRefusedThePaidEditionAndDownloadsTheFreeOne() {
        val library = EpaperScreen.start("visitor-login")
        tap(library, "E-paper")
        val button = one(library, "latest_edition_download_read_button") as TextView
        tap(button)
        EpaperScreen.idleFor(3000)
        println("DEBUG plo=${androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.currentState} toasts=${ShadowToast.shownToastCount()} fragments=${library.supportFragmentManager.fragments}")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You have no access to this issue", ShadowToast.getTextOfLatestToast())
        assertEquals("Download", button.text)
        assertFalse(downloadDir(EpaperScreen.DAILY_1).exists())

        // The free edition of an earlier month: a tap starts its download, a second tap while it downloads cancels it.
        tap(library, "December 2023")
        waitFor { byId(library, "m_name").any { (it as TextView).text == "Daily sample" } }
        tapCell(library, "Daily sample", 0)
        val progress = { byId(library, "m_issue_loading_progress").singleOrNull() }
        assertEquals(View.VISIBLE, progress()?.visibility)
        tapCell(library, "Daily sample", 2000)
        assertNull(progress())
        assertFalse(downloadDir(EpaperScreen.SAMPLE).exists())
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertTrue(started.none { it.component?.className == IssueReadingActivity::class.java.name })

        tapCell(library, "Daily sample", 0)
        assertEquals(View.VISIBLE, progress()?.visibility)
        EpaperScreen.reader()
        assertTrue(downloadDir(EpaperScreen.SAMPLE).exists())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = AppStart.startServer()

        @JvmStatic
        @AfterClass
        fun stopServer() = AppStart.stopServer()
    }
}
