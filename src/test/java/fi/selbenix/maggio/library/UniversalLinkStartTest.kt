package fi.selbenix.maggio.library

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.ui.AssetWebViewFragment
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.reader.IssueReadingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Universal links from the program's start: the served config's parser sends each link of the site where it belongs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class UniversalLinkStartTest : ServedStartTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private var library: ActivityController<LibraryActivity>? = null

    /** The user taps [link] in another app: Android hands it to LaunchActivity, which hands over to LibraryActivity. */
    private fun open(link: String): LibraryActivity {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that the manifest's filter sends a browsable VIEW link of this host to
        // LaunchActivity, so the steps below test an intent Android would really deliver.
        assertEquals(LaunchActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        // The previous controller is handed to relaunch, and the new one is kept for the next
        // open.
        return AppStart.relaunch(view, library).also { library = it }.get()
    }

    @Test
    fun linksOpenTheArticleTheEditionTheSectionTheAssetPageOrTheBrowser() {
        AppStart.prepare(app)
        LibraryScreen.consentOfAnEarlierStart(app)
        // The user has allowed notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        // The login token of the stand-in server's entitled account, as an earlier sign-in stored it.
        preferences.edit().putString(UserProfile.KEY_AUTHORIZATION, "reader-login").commit()
        val browser = AppStart.browser(app)

        val article = open("https://www.keskihame.example/article/paper-day")
        LibraryScreen.until {
            article.supportFragmentManager.fragments.filterIsInstance<NewsArticleFragment>().any { fragment ->
                LibraryScreen.views(fragment.view ?: return@any false).filterIsInstance<WebView>().any { shadowOf(it).lastLoadedUrl?.contains("/paper-day/") == true }
            }
        }

        val edition = "6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e01"
        open("https://www.keskihame.example/edition/$edition/2")
        LibraryScreen.started(IssueReadingActivity::class.java)
        // The link's page 2 is stored as index 1 under the edition's own key.
        assertEquals(1, preferences.getInt("lastPageIndex.$edition", 0))

        // The edition left the library on the e-paper tab; the section link brings the front section back.
        val section = open("https://www.keskihame.example/section/front")
        LibraryScreen.until {
            LibraryScreen.views(section.window.decorView).filterIsInstance<ViewPager>().any { pager ->
                pager.isShown && (pager.adapter as? LibraryPageAdapter)?.getItemPosition("front") == pager.currentItem
            }
        }

        val page = open("https://www.keskihame.example/page/paywall.html")
        LibraryScreen.until {
            page.supportFragmentManager.fragments.filterIsInstance<AssetWebViewFragment>().any { it.requireArguments().getString("asset_name") == "paywall.html" }
        }

        // A link of the site that the parser does not handle goes to the browser.
        open("https://www.keskihame.example/about")
        // Peeking does not consume the intent, so the wait leaves it for nextStartedActivity
        // below.
        LibraryScreen.until { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("https://www.keskihame.example/about"), opened.data)
        // The intent names the browser's package, so it cannot resolve back to LaunchActivity,
        // whose filter matches this host.
        assertEquals(browser, opened.`package`)
    }
}
