package fi.selbenix.maggio.library

import android.content.Intent
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import org.junit.AfterClass
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The welcome screens of the served config (show_on_launch) from the program's start: the first launch shows the
 * asset pack's page over the library, the next launch does not. The config's screen whose page the asset pack lacks
 * is skipped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class WelcomeStartTest {
    @Test
    fun theWelcomeScreenShowsOnTheFirstLaunchOnly() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        val library = AppStart.library(AppStart.launch())

        val page = LibraryScreen.waitFor { LibraryScreen.webView(library.get(), "welcome.html") }
        assertTrue(LibraryScreen.fetch(shadowOf(page).lastLoadedUrl).contains("<h1>Welcome to Keskihame</h1>"))
        // whats-new.html comes first in show_on_launch but the asset pack lacks it, so it is
        // skipped and never shown.
        assertNull(LibraryScreen.webView(library.get(), "whats-new.html"))
        // The callback URL closes the screen, and closing it is what records it as seen.
        LibraryScreen.follow(page, "maggio-callback://welcome/skip-screen")
        assertNull(LibraryScreen.webView(library.get(), "welcome.html"))

        // The next launch from the launcher: no welcome screen.
        library.pause().stop().destroy()
        val next = AppStart.relaunch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertNull(LibraryScreen.webView(next.get(), "welcome.html"))
        // The seen flag is keyed by the config's identifier, here "welcome".
        assertTrue(WelcomeViewPresenter.preferences(app).getBoolean("view_identifier_welcome", false))
    }

    companion object {
        /**
         * The config is changed before startServer, so the server serves the welcome screens from
         * its first request.
         */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // The publisher has added welcome screens to the app's config, the first of them without its page.
            AppStart.serveConfigWith(
                """
                "show_on_launch": [{"asset": "whats-new.html", "identifier": "whats-new"}, {"asset": "welcome.html", "identifier": "welcome"}],
                """.trimIndent(),
            )
            AppStart.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = AppStart.stopServer()
    }
}
