package fi.selbenix.maggio.library

import android.widget.TextView
import fi.selbenix.maggio.library.EpaperScreen.byId
import fi.selbenix.maggio.library.EpaperScreen.downloadDir
import fi.selbenix.maggio.library.EpaperScreen.one
import fi.selbenix.maggio.library.EpaperScreen.tap
import fi.selbenix.maggio.library.EpaperScreen.tapCell
import fi.selbenix.maggio.library.LibraryScreen.tap
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.reader.IssueReadingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Downloads by tap from the program's start, for a reader without the product: the free edition downloads (a second tap cancels), the paid one asks for a sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = EpaperScreen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpaperDownloadStartTest : ServedStartTest() {
    @Test
    fun aReaderWithoutTheProductDownloadsTheFreeEditionAndIsAskedToSignInForThePaidOne() {
        val library = EpaperScreen.start("visitor-login")
        tap(library, "E-paper")

        // The free edition of an earlier month: a tap starts its download, a second tap while it downloads cancels it.
        // December 2023's section (the JVM names the month "Dec").
        LibraryScreen.tap(library.window.decorView, "Dec")
        // The user scrolls down to the month's editions.
        EpaperScreen.swipe(one(library, "m_recycler_view"), 0.5f, 0.9f, 0.5f, 0.5f)
        until { byId(library, "m_name").any { (it as TextView).text == "Daily sample" } }
        tapCell(library, "Daily sample", 0)
        val progress = { EpaperScreen.showing(library, "m_issue_loading_progress") }
        assertNotNull(progress())
        tapCell(library, "Daily sample", 2000)
        assertNull(progress())
        // The cancel deletes the partly downloaded folder on a background thread.
        until { !downloadDir(EpaperScreen.SAMPLE).exists() }
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertTrue(started.none { it.component?.className == IssueReadingActivity::class.java.name })

        tapCell(library, "Daily sample", 0)
        assertNotNull(progress())
        EpaperScreen.close(EpaperScreen.reader())
        assertTrue(downloadDir(EpaperScreen.SAMPLE).exists())

        // The paid edition: the stand-in refuses the reader's token, the app has no other and asks the reader to sign in.
        val button = one(library, "latest_edition_download_read_button") as TextView
        tap(button)
        until { LibraryScreen.webView(library, "sign-in.html") != null }
        assertEquals("Download", button.text)
        assertFalse(downloadDir(EpaperScreen.DAILY_1).exists())
    }
}
