/*
 * Starts the program with a stored token for an entitled reader and downloads the latest edition
 * by tapping its button. The reader that opens is checked against the served page images by
 * sampling colours. The test turns a page by swiping and types a letter into the second page's
 * puzzle. It jumps back through the thumbnail grid, then forward through the contents drawer.
 * After the reader closes, tapping Read reopens the edition at the last page read, with the puzzle
 * letter kept. Every page-colour check compares the middle of a page's upper half with the same
 * point in the served PNG.
 */
package fi.selbenix.maggio.library

import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import fi.selbenix.maggio.R
import fi.selbenix.maggio.library.EpaperScreen.assertColour
import fi.selbenix.maggio.library.EpaperScreen.close
import fi.selbenix.maggio.library.EpaperScreen.colour
import fi.selbenix.maggio.library.EpaperScreen.one
import fi.selbenix.maggio.library.EpaperScreen.reader
import fi.selbenix.maggio.library.EpaperScreen.shownPage
import fi.selbenix.maggio.library.EpaperScreen.tap
import fi.selbenix.maggio.library.LibraryScreen.idleFor
import fi.selbenix.maggio.library.LibraryScreen.tap
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.LibraryScreen.views
import fi.selbenix.maggio.reader.crosswords.PuzzleView
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment
import fi.selbenix.maggio.reader.view.SpreadView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The e-paper from the program's start: the entitled reader downloads the edition by tap and reads its pages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = EpaperScreen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpaperStartTest : ServedStartTest() {
    /**
     * Reads the page image from the original stubs folder, the files the server sends for Daily 1.
     */
    private fun served(page: Int) = colour("stubs/content/editions/acme/${EpaperScreen.DAILY_1}/pages/$page.png")

    /**
     * The colour of the spread's first page view.
     */
    private fun colourOf(spread: SpreadView): Int = colour(spread.pageViews[0])

    /** A finger on the middle box of the puzzle (page points 130..170 x 180..220 in a puzzle from 90, 180). */
    private fun tapPuzzleBox(puzzle: PuzzleView) {
        // The box's middle relative to the puzzle is (130+170)/2−90 = 60 and (180+220)/2−180 = 20.
        // Density turns these into pixels.
        val density = puzzle.resources.displayMetrics.density
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down followed by an up at the same point is a tap.
            puzzle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 60 * density, 20 * density, 0))
        }
        idleFor(300)
    }

    @Test
    fun theReaderDownloadsTheEditionByTapAndTurnsItsPages() {
        val library = EpaperScreen.start("reader-login")
        tap(library, "E-paper")
        val button = one(library, "latest_edition_download_read_button") as TextView
        assertEquals("Download", button.text)
        // A wait of 0 ms leaves the download unfinished, so its progress indicator can still be
        // seen.
        tap(button, 0)
        assertTrue(EpaperScreen.showing(library, "issue_loading_progress") != null)
        // The only download opens by itself when it is ready.
        var reader = reader()
        // Once downloaded, the same button reads Read.
        assertEquals("Read", button.text)

        var page = shownPage(reader.get())
        assertColour(served(1), colourOf(page))
        val picture = LibraryScreen.picture(reader.get(), "epaper-reader")
        // The page's position in the window, plus half its width and a quarter of its height, is
        // the point that `colour()` samples. This checks what the window draws, not just the
        // view's bitmap.
        val location = IntArray(2).also { page.pageViews[0].getLocationInWindow(it) }
        assertColour(served(1), picture.getPixel(location[0] + page.width / 2, location[1] + page.height / 4))

        // Dragging from 90% to 10% of the pager's width moves right to left, to the next page.
        EpaperScreen.swipe(reader.get().findViewById(R.id.maggioReaderSpreadsPager), 0.9f, 0.5f, 0.1f, 0.5f)
        page = shownPage(reader.get())
        assertColour(served(2), colourOf(page))

        // The puzzle of the second page takes a letter in its middle box.
        val puzzle = views(page).filterIsInstance<PuzzleView>().single()
        tapPuzzleBox(puzzle)
        val box = views(puzzle).filterIsInstance<EditText>().single()
        // The letter goes in through the input connection, as a keyboard sends it. A cursor
        // position of 1 places the cursor after the text.
        box.onCreateInputConnection(EditorInfo()).commitText("K", 1)
        idleFor(500)
        LibraryScreen.picture(reader.get(), "epaper-reader-puzzle")

        // The thumbnail grid: a tap on the first page's thumbnail turns back to it.
        tap(reader.get().findViewById(R.id.show_thumbnail_grid_button))
        // The grid fragment replaces the issue content in that layout.
        val grid = reader.get().supportFragmentManager.findFragmentById(R.id.maggioReaderIssueContentLayout) as ThumbnailGridFragment
        val thumbnails = grid.requireView().findViewById<GridView>(R.id.thumbnail_grid_view)
        // Thumbnails load asynchronously; the click is made only once every one has its bitmap.
        until { views(thumbnails).filterIsInstance<ImageView>().all { EpaperScreen.bitmap(it) != null } }
        // The edition has two pages, so there are two thumbnails.
        assertEquals(2, thumbnails.childCount)
        // Item 0 is the first page's thumbnail.
        thumbnails.performItemClick(thumbnails.getChildAt(0), 0, 0)
        idleFor(500)
        assertColour(served(1), colourOf(shownPage(reader.get())))

        // The contents drawer lists the edition's articles; a tap goes to the article's page.
        tap(reader.get().findViewById(R.id.show_thumbnail_grid_button))
        tap(reader.get().findViewById(R.id.thumbnail_grid_toc_button))
        val drawer = reader.get().findViewById<DrawerLayout>(R.id.maggioReaderIssueReadingActivityDrawerLayout)
        val toc = reader.get().findViewById<ListView>(R.id.maggioReaderIssueTocListView)
        // The drawer opens with an animation, so this waits until it counts as open.
        until { drawer.isDrawerOpen(toc) }
        EpaperScreen.assertShows(reader.get(), "Cover", "Puzzles", "Three letters across")
        // The second entry of the contents leads to page 2, as the assertion below checks.
        toc.performItemClick(toc.getChildAt(1), 1, 1)
        idleFor(1000)
        assertColour(served(2), colourOf(shownPage(reader.get())))
        close(reader)

        // Read opens the edition again at the page last read, with the puzzle's letter kept.
        tap(button)
        // A new reader activity is built for the new intent, so the page and the letter must have
        // been kept outside the closed one.
        reader = reader()
        page = shownPage(reader.get())
        assertColour(served(2), colourOf(page))
        val puzzleAgain = views(page).filterIsInstance<PuzzleView>().single()
        // Tapping the box again brings up its text field, which must still hold the letter typed
        // before.
        tapPuzzleBox(puzzleAgain)
        assertEquals("K", views(puzzleAgain).filterIsInstance<EditText>().single().text.toString())
    }
}
