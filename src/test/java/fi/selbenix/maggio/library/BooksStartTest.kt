package fi.selbenix.maggio.library

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.standalone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The books tab group from the program's start: the book library's tabs under the app's top bar; Back goes to the library first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class BooksStartTest : ServedStartTest() {
    @Test
    fun theBooksGroupShowsTheBookLibraryWhichTakesBackFirst() {
        val library = LibraryScreen.start().get()
        val screen = library.window.decorView

        // The bottom bar holds the served groups; the user taps Books.
        val groups = library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        assertEquals(View.VISIBLE, groups.visibility)
        // The served groups in their exact order; a change in the served config or the menu's
        // order fails here.
        assertEquals(listOf("News", "Events", "Books", "Search", "Local"), (0 until groups.menu.size()).map { groups.menu.getItem(it).title.toString() })
        LibraryScreen.tap(groups, "Books")
        val books = library.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<BooksContainerFragment>().single()
        assertTrue(books.requireView().isShown)

        // The book library's tabs, as books_tabs names them; the user goes to the categories.
        fun shown(text: String) = LibraryScreen.texts(books.requireView()).count { it == text }
        // Counts the shown views carrying each text. The open tab's name shows once more than the
        // others, so 2 marks the selected tab.
        assertEquals(listOf(2, 1, 1), listOf(shown("featured"), shown("categories"), shown("my_books")))
        LibraryScreen.tap(books.requireView(), "categories")
        assertEquals(listOf(1, 2), listOf(shown("featured"), shown("categories")))

        // The top bar's mini player follows the audio player, which plays nothing here: it stays hidden.
        val player = LibraryScreen.views(books.requireView()).first { it.id == R.id.m_top_bar_miniplayer_container } as ViewGroup
        // The container itself may show; its first child is the player, whose visibility is what
        // follows the audio player.
        assertEquals(View.GONE, player.getChildAt(0).visibility)

        // Back goes to the book library first, which returns to its first tab; the app stays.
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        LibraryScreen.settle()
        assertFalse(library.isFinishing)
        assertEquals(listOf(2, 1), listOf(shown("featured"), shown("categories")))
        // On the first tab, Back is the app's own again.
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        LibraryScreen.settle()
        // Only the second Back, on the first tab, reaches the activity and finishes it.
        assertTrue(library.isFinishing)
    }
}
