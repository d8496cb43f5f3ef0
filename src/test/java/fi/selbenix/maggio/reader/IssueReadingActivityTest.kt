/*
 * Exercises the edition reader end to end under Robolectric. setUp configures the Maggio
 * singleton, and tearDown invalidates it so that tests don't share it. writeEdition lays out an
 * edition that is already downloaded and processed: a load state file, XML metadata for three
 * pages, one link file and small PNGs. loadAndPrepare loads it through Maggio and waits for
 * LibraryIssue preparation while pumping the main looper. The first test opens
 * IssueReadingActivity on that edition, taps a link, opens the thumbnail grid and table of
 * contents, and jumps to a page. The second test checks a load failure, and that the reader closes
 * with the message it was given.
 */
package fi.selbenix.maggio.reader

import android.Manifest
import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.ads.AdManager
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment
import fi.selbenix.maggio.reader.view.SpreadView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class IssueReadingActivityTest {
    @get:Rule val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        Maggio.configureInstance(AdManager.create(app, "reader"), AndroidVersionUtils.display(app), app)
    }

    @After
    fun tearDown() {
        Maggio.invalidateInstance()
    }

    /**
     * Pumps the main looper every 10 ms for up to 30 seconds while background loading runs, then
     * asserts, so a timeout fails the test.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun page(n: Int) = """<page><guid>p$n</guid><verticalpage width="300" height="400">
        <ppreview>file://pages/$n.png</ppreview><content_data>file://pages/$n.json</content_data><thumbnail width="30" height="40">file://pages/$n.png</thumbnail></verticalpage></page>"""

    /** A downloaded and unpacked edition as LibraryIssue keeps it on disk. */
    private fun writeEdition(): File {
        val dir = folder.newFolder("ed-1")
        // Marks download and processing as done, so the issue loads from disk; the archive and
        // metadata URLs are not contacted in these tests.
        File(dir, LibraryIssue.LOAD_STATE_FILE).writeText(
            """{"archiveUrl":"http://127.0.0.1/a","metadataUrl":"http://127.0.0.1/m","archiveVersion":1,"metadataVersion":1,
               "isDoneDownloading":true,"isDoneProcessing":true}""")
        // Spreads are off, so each of the three items becomes its own spread and the pager ends up
        // with three items.
        File(dir, LibraryIssue.METADATA_FILE).writeText("""<issue guid="ed-1" use_spreads="0" maximum_zoom_factor="2"
            metadata_version="1" package_version="1" product_name="Daily"><issuedescription>Monday</issuedescription>
            <prerenderportraitsize_unzoomed/><items>
            <item><title>Front page</title>${page(1)}</item>
            <item><title>News</title><description>Today</description>${page(2)}</item>
            <item><title>Sports</title><category>Games</category>${page(3)}</item></items></issue>""")
        val pages = File(dir, "${LibraryIssue.CONTENT_DIRECTORY}/pages").apply { mkdirs() }
        // One link rectangle covering x 0–300 and y 0–200 of the 300x400 first page, which is its
        // top half.
        File(pages, "1.json").writeText("""{"links":[{"url":"https://news.example/today","bounds":[0,0,300,200]}]}""")
        for (n in 1..3) {
            File(pages, "$n.png").outputStream().use {
                // Each PNG is 30x40, matching the thumbnail size given in the metadata.
                Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        return dir
    }

    private fun loadAndPrepare(dir: File): LibraryIssue {
        var loaded: LibraryIssue? = null
        Maggio.getInstance().loadLibraryIssue("ed-1", dir, object : Maggio.LibraryIssueAdditionListener {
            override fun onLoadedLibraryIssue(maggio: Maggio, libraryIssue: LibraryIssue, basePath: File) { loaded = libraryIssue }
            // Throwing from the failure callback lets a load error surface from the looper idle
            // instead of only ending in a timeout.
            override fun onFailedLoadingLibraryIssue(maggio: Maggio, issueID: String, basePath: File, e: Exception) { throw e }
        })
        idleUntil { loaded != null }
        val libraryIssue = loaded!!
        // Loading must leave the issue ready before preparation is started.
        assertTrue(libraryIssue.isReadyToBePreparedForPresentation())
        var prepared = false
        libraryIssue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            override fun onLibraryIssuePrepared(libraryIssue: LibraryIssue) { prepared = true }
            override fun onLibraryIssuePreparationFailed(libraryIssue: LibraryIssue, e: Exception) { throw e }
        })
        idleUntil { prepared }
        return libraryIssue
    }

    @Test
    fun anEditionOpensOnItsFirstPageMovesToAPageFromTheTocAndShowsTheThumbnailGrid() {
        val intent = loadAndPrepare(writeEdition()).intentForReadingActivity(app, null)
        val activity = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().get()

        val pager = activity.findViewById<ViewPager>(R.id.maggioReaderSpreadsPager)
        assertEquals(0, pager.currentItem)
        assertEquals(3, pager.adapter!!.count)
        // With spreads off, the first child of the pager is the spread for page 1.
        val spread = pager.getChildAt(0) as SpreadView
        // Waits until the image for page 1 has been set on its first page view.
        idleUntil { spread.pageViews[0].drawable != null }

        // The link covers the top half of the cover.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The point is at half the width and 10 pixels above half the height, which lies
            // inside the top-half link.
            spread.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, spread.width / 2f, spread.height / 2f - 10, 0))
        }
        // The tap starts an activity whose data is the link's URL.
        assertEquals("https://news.example/today", shadowOf(activity).nextStartedActivity.dataString)

        activity.findViewById<View>(R.id.show_thumbnail_grid_button).performClick()
        // The grid is placed in the issue content layout.
        val grid = activity.supportFragmentManager.findFragmentById(R.id.maggioReaderIssueContentLayout)
        assertTrue(grid is ThumbnailGridFragment)

        activity.findViewById<View>(R.id.thumbnail_grid_toc_button).performClick()
        val toc = activity.findViewById<ListView>(R.id.maggioReaderIssueTocListView)
        // One table-of-contents row per item: three rows.
        assertEquals(3, toc.adapter.count)

        // Clicking row 2, Sports, which is the third item, moves the reader to page index 2.
        toc.performItemClick(toc.adapter.getView(2, null, toc), 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        val pagerAgain = activity.findViewById<ViewPager>(R.id.maggioReaderSpreadsPager)
        assertEquals(2, pagerAgain.currentItem)
        // The page index is stored in legacy preferences under KEY_LAST_PAGE_INDEX followed by the
        // issue id.
        assertEquals(2, AndroidVersionUtils.legacyPreferences(app).getInt(Maggio.KEY_LAST_PAGE_INDEX + "ed-1", -1))
    }

    @Test
    fun aMissingIssueFailsToLoadAndTheReaderClosesWithTheGivenMessage() {
        var error: Exception? = null
        // The "gone" folder is never created, so loading fails.
        Maggio.getInstance().loadLibraryIssue("gone", File(folder.root, "gone"), object : Maggio.LibraryIssueAdditionListener {
            override fun onLoadedLibraryIssue(maggio: Maggio, libraryIssue: LibraryIssue, basePath: File) {}
            override fun onFailedLoadingLibraryIssue(maggio: Maggio, issueID: String, basePath: File, e: Exception) { error = e }
        })
        idleUntil { error != null }
        // The missing directory reaches the listener as a FileNotFoundException.
        assertTrue(error is FileNotFoundException)

        // With an unknown presentation identifier, the activity is expected to finish at once and
        // show the ERROR_MESSAGE_KEY text as a toast.
        val intent = android.content.Intent(app, IssueReadingActivity::class.java)
            .putExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, "no-such-presentation")
            .putExtra(IssueReadingActivity.ERROR_MESSAGE_KEY, "Edition not available")
        val activity = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals("Edition not available", ShadowToast.getTextOfLatestToast())
    }
}
