package fi.selbenix.maggio.library

import android.view.View
import android.widget.TextView
import fi.selbenix.maggio.library.LibraryScreen.find
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A section link from the program's start: the section that a link names opens over the library with that section's
 * feed from the news config's section base URL; a section the server does not have shows that it failed to load.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class SectionLinkStartTest : ServedStartTest() {
    @Test
    fun aSectionLinkOpensTheSectionsFeed() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        LibraryScreen.consentOfAnEarlierStart(app)

        val section = open("north.json")
        until { find<TextView>(section) { it.isShown && it.text.toString() == "The northern fair opens" } != null }
        // The link's path lands on the server as a feed under the section base URL.
        assertTrue(AppStart.server.calls.contains("GET /news/feeds/north.json 200"))

        // A link to a section that the server does not have.
        val missing = open("nosuch.json")
        // The id can be absent until the fragment inflates its error view, so a null keeps the
        // wait going.
        until { missing.findViewById<View>(R.id.m_news_loading_failed)?.isShown == true }
    }

    /**
     * The library as LaunchActivity hands over a link that names the section [path]: the link parser's result travels
     * as section-url-data.
     */
    private fun open(path: String): View {
        // Each link needs its own launch; its handover intent is the one that gets the extra.
        AppStart.launch()
        // Adding to the intent LaunchActivity started keeps its other extras, as a real handover
        // would.
        val intent = LibraryScreen.waitFor { LibraryScreen.nextStarted() }.putExtra("section-url-data", UniversalLinkParserResult.SectionFrontUrl(path, emptyMap()))
        val library = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup().get()
        return LibraryScreen.waitFor {
            // Waits for the section fragment by tag, and only once it shows.
            library.supportFragmentManager.findFragmentByTag("DynamicSectionFront")?.view?.takeIf { it.isShown }
        }
    }
}
