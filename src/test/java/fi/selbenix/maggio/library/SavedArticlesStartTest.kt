package fi.selbenix.maggio.library

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.maggio.library.LibraryScreen.find
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Saved articles from the program's start: the front item's Save toggle sends a reader who is not signed in to sign in;
 * signed in, it saves the article in the list API with the reader's token, and the article's toggle forgets it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class SavedArticlesStartTest : ServedStartTest() {
    /**
     * The server's log as "METHOD path status" strings; the checks below match its prefix, or the
     * whole string with the status.
     */
    private val calls = AppStart.server.calls

    @Test
    fun theSaveTogglesKeepTheArticleInTheReadersListOnceSignedIn() {
        val app = RuntimeEnvironment.getApplication()
        var library = LibraryScreen.start().get()

        // Signed out, Save sends the reader to the sign-in page; nothing reaches the list API.
        LibraryScreen.touch(toggle(library, "Welcome to the reader", "Save"))
        val signIn = LibraryScreen.waitFor { LibraryScreen.webView(library, "sign-in.html") }
        assertTrue(calls.none { it.startsWith("PUT /lists") })

        // The reader signs in on the page, which returns to the app with the login token as a browser would.
        val signedIn = LibraryScreen.started(app) {
            // Calling the client directly does what the page's navigation would; the intent it
            // starts carries the token to LaunchActivity.
            shadowOf(signIn).webViewClient.shouldOverrideUrlLoading(signIn, "keskihame://login?token=reader-login&displayname=reader-login")
        }
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, signedIn).setup()
        library.finish()
        library = AppStart.library(launch).get()
        // The new token reloads the reader's saved list.
        until { calls.contains("GET /lists 200") }

        // Save on the front: the list API stores the article for the reader, and the front shows it saved.
        LibraryScreen.touch(toggle(library, "Welcome to the reader", "Save"))
        until { calls.contains("PUT /lists/saved-articles/welcome 200") }
        // The result is not used; the call only waits until the front card's toggle reads Saved.
        toggle(library, "Welcome to the reader", "Saved")

        // The article's own toggle shows it saved; a tap forgets it.
        val front = library.findViewById<ViewGroup>(R.id.m_n3k_content_view)
        LibraryScreen.openArticle(library, front, "Welcome to the reader")
        val article = library.supportFragmentManager.findFragmentByTag("NewsArticleFragment")!!.requireView()
        val bookmark = article.findViewById<View>(R.id.m_appbar_bookmark_button)
        // The article can show before its saved state arrives, so this waits for both.
        until { bookmark.isShown && bookmark.isSelected }
        bookmark.performClick()
        until { calls.contains("DELETE /lists/saved-articles/welcome 200") && !bookmark.isSelected }

        // A full back press, down then up, closes the article and returns to the front.
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        library.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Back on the front, the card reads Save again after the forget.
        toggle(library, "Welcome to the reader", "Save")
        // Every PUT to the list API ended with 200.
        assertFalse(calls.any { it.startsWith("PUT /lists") && !it.endsWith(" 200") })
    }

    /** The save toggle of the front's card of [title] (the first toggle below its headline), once it reads [text]. */
    private fun toggle(library: LibraryActivity, title: String, text: String): TextView {
        val front = library.findViewById<ViewGroup>(R.id.m_n3k_content_view)
        // The view's y in the window, so views under different parents compare.
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        // Retries while the headline is absent, no toggle lies below it, or the nearest toggle
        // still reads the other label.
        return LibraryScreen.waitFor {
            find<TextView>(front) { it.isShown && it.text.toString() == title }?.let { headline ->
                LibraryScreen.views(front).filterIsInstance<TextView>()
                    .filter { it.isShown && it.text.toString() in setOf("Save", "Saved") && top(it) > top(headline) }.minByOrNull { top(it) }
            }?.takeIf { it.text.toString() == text }
        }
    }
}
