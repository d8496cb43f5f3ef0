/*
 * Starts the program signed in with a stored token and downloads the latest edition, which opens
 * the reader by itself. It then checks the edition's folder on disk through both ways of removing
 * it. In the Downloads tab, deleting all issues empties the list and the folder, and the button
 * reads Download again. Downloaded once more, the edition's folder goes when the reader signs out
 * from the settings.
 */
package fi.selbenix.maggio.library

import android.widget.TextView
import fi.selbenix.maggio.library.EpaperScreen.assertShows
import fi.selbenix.maggio.library.EpaperScreen.byId
import fi.selbenix.maggio.library.EpaperScreen.downloadDir
import fi.selbenix.maggio.library.EpaperScreen.one
import fi.selbenix.maggio.library.EpaperScreen.tap
import fi.selbenix.maggio.library.LibraryScreen.tap
import fi.selbenix.maggio.library.LibraryScreen.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The downloaded editions from the program's start: the Downloads tab lists the download, and deleting it or signing out frees the disk. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = EpaperScreen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpaperDownloadsStartTest : ServedStartTest() {
    @Test
    fun theDownloadedEditionIsListedAndDeleted() {
        val library = EpaperScreen.start("reader-login")
        tap(library, "E-paper")
        val button = one(library, "latest_edition_download_read_button") as TextView
        tap(button)
        // `reader()` builds the reader activity that the download started. `close()` presses back
        // and resumes the library, so the library's views take taps again.
        EpaperScreen.close(EpaperScreen.reader())
        assertTrue(downloadDir(EpaperScreen.DAILY_1).exists())

        tap(library, "Downloads")
        until { byId(library, "m_name").any { (it as TextView).text == "Daily 1" } }
        tap(library, "Delete issues")
        tap(library, "Select all")
        tap(library, "Delete")
        // The folder is removed asynchronously, so this polls for up to 60 seconds.
        until { !downloadDir(EpaperScreen.DAILY_1).exists() }
        until { byId(library, "m_name").none { (it as TextView).text == "Daily 1" } }
        assertShows(library, "No downloaded issues")

        tap(library, "E-paper")
        // With the download gone, the button offers the download again.
        assertEquals("Download", (one(library, "latest_edition_download_read_button") as TextView).text)

        // Downloaded again, the edition goes when the reader signs out.
        tap(one(library, "latest_edition_download_read_button"))
        EpaperScreen.close(EpaperScreen.reader())
        assertTrue(downloadDir(EpaperScreen.DAILY_1).exists())
        LibraryScreen.openSettings(library)
        LibraryScreen.tapButton(library, "Sign out")
        // Signing out removes the downloaded edition's folder.
        until { !downloadDir(EpaperScreen.DAILY_1).exists() }
    }
}
