/*
 * Starts the program signed out and checks the e-paper catalogue in two places: the product tab's
 * latest-edition cover and title, then the Papers springboard's cover. It then publishes a new
 * edition into the served content and pulls the list down until the new edition shows as the
 * latest. The companion copies the served content into a temporary folder, points the server at it
 * and starts the server once for the class. `publish` writes into that same folder, so the server
 * serves the new edition on its next fetch.
 */
package fi.selbenix.maggio.library

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.EpaperScreen.assertColour
import fi.selbenix.maggio.library.EpaperScreen.byId
import fi.selbenix.maggio.library.EpaperScreen.colour
import fi.selbenix.maggio.library.EpaperScreen.one
import fi.selbenix.maggio.library.EpaperScreen.tap
import fi.selbenix.maggio.library.LibraryScreen.tap
import fi.selbenix.maggio.library.LibraryScreen.until
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** The e-paper catalogue from the program's start: the product tab and the springboard show the served editions; pulling down brings a new one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = EpaperScreen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpaperCatalogueStartTest {
    /**
     * The product's folder in the served copy. It holds one subfolder per edition, named by its
     * uuid, plus the `issues.json` catalogue.
     */
    private val editions = File(content, "editions/acme")

    /**
     * Samples the served cover file at the same point that `colour(ImageView)` samples, so the two
     * colours can be compared.
     */
    private fun cover(uuid: String) = colour("$editions/$uuid/cover.png")

    /** The publisher adds a new edition of the product to the catalogue. */
    private fun publish(uuid: String, name: String, publishedAt: String) {
        // The new edition gets Daily 1's files, so its cover colour equals Daily 1's.
        File(editions, EpaperScreen.DAILY_1).copyRecursively(File(editions, uuid))
        val issues = File(editions, "issues.json")
        // Putting the entry right after the first `[` makes it the array's first element. Its
        // trailing comma keeps the JSON valid before the existing entries.
        issues.writeText(issues.readText().replaceFirst("[", """[
  {"uuid": "$uuid", "published_at": "$publishedAt", "name": "$name", "description": null,
   "product_name": "Acme Daily", "product_tag": "daily", "is_available_free": false, "metadata_version": 1, "package_version": 1},"""))
    }

    @Test
    fun theProductAndSpringboardTabsShowTheEditionsAndPullingDownBringsANewOne() {
        // With no token, no login is stored and the reader is signed out.
        val library = EpaperScreen.start(null)
        tap(library, "E-paper")
        val cover = one(library, "latest_edition_cover") as ImageView
        // The cover loads asynchronously. `colour()` dereferences the bitmap with `!!`, so it must
        // be there first.
        until { EpaperScreen.bitmap(cover) != null }
        assertColour(cover(EpaperScreen.DAILY_1), colour(cover))
        assertEquals("Daily 1", (one(library, "latest_edition_title") as TextView).text)
        LibraryScreen.picture(library, "epaper-product")

        tap(library, "Events")
        tap(library, "Papers")
        until { byId(library, "m_name").any { (it as TextView).text == "Daily 1" } }
        val springboardCover = one(library, "m_image") as ImageView
        until { EpaperScreen.bitmap(springboardCover) != null }
        assertColour(cover(EpaperScreen.DAILY_1), colour(springboardCover))

        // The new edition is published only after the catalogue was loaded, so it can appear only
        // after a refresh fetches it again.
        publish("6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e02", "Daily 2", "2024-02-01T06:00:00+00:00")
        tap(library, "News")
        tap(library, "E-paper")
        val refresh = one(library, "m_issues_refresh_container") as SwipeRefreshLayout
        // The finger moves from 5% to 95% of the list's height, a downward pull that starts the
        // refresh.
        EpaperScreen.swipe(one(library, "m_recycler_view"), 0.5f, 0.05f, 0.5f, 0.95f)
        // The spinner hands the refresh on at its animation's end, which the framework reports as it draws a frame.
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<View>(refresh, "mCircleView"), "onAnimationEnd")
        // `singleOrNull` yields the text only while exactly one latest-edition title shows.
        until { byId(library, "latest_edition_title").singleOrNull()?.let { (it as TextView).text } == "Daily 2" }
        // Once the refreshed data is in, the spinner must have stopped.
        assertFalse((one(library, "m_issues_refresh_container") as SwipeRefreshLayout).isRefreshing)
    }

    companion object {
        /** A copy of the stand-in's content, to which the test publishes. */
        private val content: File = Files.createTempDirectory("epaper-content").toFile()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // The system property, set before the server starts, names the copy as the content to
            // serve.
            File("stubs/content").copyRecursively(content)
            System.setProperty("stubserver.content", content.path)
            AppStart.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            // The server stops before its content folder is deleted.
            AppStart.stopServer()
            content.deleteRecursively()
        }
    }
}
