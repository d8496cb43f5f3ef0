package fi.selbenix.maggio.library

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.R
import fi.selbenix.maggio.library.EpaperScreen.assertShows
import fi.selbenix.maggio.library.EpaperScreen.byId
import fi.selbenix.maggio.library.EpaperScreen.close
import fi.selbenix.maggio.library.EpaperScreen.one
import fi.selbenix.maggio.library.EpaperScreen.reader
import fi.selbenix.maggio.library.EpaperScreen.swipe
import fi.selbenix.maggio.library.EpaperScreen.tap
import fi.selbenix.maggio.library.EpaperScreen.tapCell
import fi.selbenix.maggio.library.LibraryScreen.tap
import fi.selbenix.maggio.library.LibraryScreen.until
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.VendorServer

/** E-paper page bookmarks from the program's start: the reader's bookmark reaches the stand-in, is listed, opens its page and is deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = EpaperScreen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpaperBookmarksStartTest : ServedStartTest() {
    @Suppress("UNCHECKED_CAST")
    private fun <T> server(field: String) = VendorServer::class.java.getDeclaredField(field).apply { isAccessible = true }.get(AppStart.server) as T

    /** The bookmarks that the stand-in keeps for the reader's account. */
    private fun readersBookmarks() = server<Map<String, List<JsonObject>>>("bookmarks")["reader-1"].orEmpty()

    @Test
    fun aBookmarkedPageIsSavedListedOpenedAndDeleted() {
        val library = EpaperScreen.start("reader-login")
        tap(library, "E-paper")
        tap(one(library, "latest_edition_download_read_button"))
        // A var because opening the bookmark later starts a new reader, which replaces this one.
        var reader = reader()
        val pager = reader.get().findViewById<View>(R.id.maggioReaderSpreadsPager)
        // A right-to-left swipe moves one item on, which the bookmark later records as page 2.
        swipe(pager, 0.9f, 0.5f, 0.1f, 0.5f)

        // An hour on, the stand-in no longer takes the reader's token: the bookmark's 403 makes the app refresh it and send again.
        AppStart.server.passTime(Duration.ofHours(2))
        val button = reader.get().findViewById<View>(R.id.bookmarkButton)
        tap(button)
        until { readersBookmarks().isNotEmpty() && button.isSelected }
        assertEquals(2, readersBookmarks().single().get("page_number").asInt)
        val authorization = AndroidVersionUtils.legacyPreferences(RuntimeEnvironment.getApplication()).getString(UserProfile.KEY_AUTH_TOKEN, null)!!
        assertTrue(server<Map<String, JsonObject>>("refreshedTokens").containsKey(authorization.removePrefix("MaggioBearer ")))
        LibraryScreen.picture(reader.get(), "epaper-reader-bookmarked")
        // Swiping back to the first item means the later assertion on item 1 can only pass because
        // the bookmark opened that page.
        swipe(pager, 0.1f, 0.5f, 0.9f, 0.5f)
        close(reader)

        tap(library, "Bookmarks")
        until { byId(library, "m_name").any { (it as TextView).text == "Page 2" } }
        // The cell shows the page's image that the stand-in serves for the bookmark.
        val served = BitmapFactory.decodeFile("stubs/content/editions/acme/${readersBookmarks().single().get("issue_uuid").asString}/pages/2.png")
        until { byId(library, "m_image").any { ((it as ImageView).drawable as? BitmapDrawable)?.bitmap?.width == served.width } }
        tapCell(library, "Page 2")
        reader = reader()
        // Page 2 is the pager's item 1.
        assertEquals(1, reader.get().findViewById<androidx.viewpager.widget.ViewPager>(R.id.maggioReaderSpreadsPager).currentItem)
        close(reader)

        tap(library, "Bookmarks")
        tap(library, "Delete bookmarks")
        tapCell(library, "Page 2")
        tap(library, "Delete")
        until { readersBookmarks().isEmpty() }
        until { byId(library, "m_name").none { (it as TextView).text == "Page 2" } }
        assertShows(library, "No bookmarks")
    }
}
