package fi.selbenix.maggio.library

import android.content.Intent
import android.net.Uri
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.reader.IssueReadingActivity
import java.net.HttpURLConnection
import java.net.URI
import java.time.Duration
import java.util.UUID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * OAuth2 sign-in and sign-out from the program's start, with oauth2Config in the served config (which then signs
 * everyone in through OAuth2): Sign in opens the stand-in's authorize page in the browser (PKCE), whose return
 * reaches LaunchActivity and the app exchanges its code; the edition downloads with the refreshed access token;
 * Sign out deletes the tokens and the downloaded edition.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class OAuth2StartTest {
    @Test
    fun theReaderSignsInAtTheAuthorizePageReadsAnEditionAndSignsOut() {
        var library = LibraryScreen.start()
        val loginManager = Provider.async!!.oauth2LoginManager.get()!!

        // The reader cancels on the authorize page: the return carries no code, and the reader stays signed out.
        var page = openAuthorizePage(library)
        // The first href ending in ">Cancel" is the return URL with no code. The test fails here
        // if the page has no such link.
        library = returnToApp(library, Regex("href=\"([^\"]*)\">Cancel").find(page.second)!!.groupValues[1])
        assertFalse(loginManager.hasAccessToken())
        LibraryScreen.openSettings(library.get())
        LibraryScreen.find(library.get().window.decorView, "Sign in")

        page = openAuthorizePage(library)
        // This posts the authorize query plus login_token as a form body. encodedQuery keeps the
        // percent-encoding that the body needs.
        val form = URI(page.first.toString()).toURL().openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 itself is read and its Location, the app's return
        // URL, goes to returnToApp.
        form.instanceFollowRedirects = false
        form.doOutput = true
        form.outputStream.use { it.write((page.first.encodedQuery + "&login_token=reader-login").toByteArray()) }
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, form.responseCode)
        library = returnToApp(library, form.getHeaderField("Location")!!)
        // The code exchange finishes after the relaunch, so this waits for the token.
        LibraryScreen.until { loginManager.hasAccessToken() }
        LibraryScreen.openSettings(library.get())
        LibraryScreen.find(library.get().window.decorView, "Reader One")
        LibraryScreen.find(library.get().window.decorView, "Sign out")

        // The access token is about to expire: the download refreshes it at the stand-in and downloads with the new one.
        val exchanged = loginManager.getCurrentAccessToken()
        // Moving the server's clock 30 seconds puts the exchanged token near its expiry.
        AppStart.server.passTime(Duration.ofSeconds(30))
        val standalone = Provider.editionsStandalone.get()!!
        val id = UUID.fromString("6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e01")
        var edition: Edition? = null
        // editionProvider may still be null and answers through a callback, so this asks again
        // until the edition arrives.
        LibraryScreen.until {
            standalone.editions.editionProvider?.edition(id) { edition = it }
            edition != null
        }
        standalone.openEdition(edition!!)
        LibraryScreen.started(IssueReadingActivity::class.java)
        // A different current token shows that the download refreshed it.
        assertNotEquals(exchanged, loginManager.getCurrentAccessToken())
        assertEquals(listOf(id), standalone.editions.downloadedEditionsProvider.downloadedEditions().map { it.id })

        LibraryScreen.tapButton(library.get(), "Sign out")
        assertFalse(loginManager.hasAccessToken())
        // The downloaded edition is deleted after Sign out returns, so this waits.
        LibraryScreen.until { standalone.editions.downloadedEditionsProvider.downloadedEditions().isEmpty() }
        LibraryScreen.find(library.get().window.decorView, "Sign in")
    }

    /** Settings, Sign in: the browser opens the authorize URL; returns it and the page that the stand-in shows. */
    private fun openAuthorizePage(library: ActivityController<LibraryActivity>): Pair<Uri, String> {
        LibraryScreen.openSettings(library.get())
        LibraryScreen.tapButton(library.get(), "Sign in")
        val browser = LibraryScreen.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val authorize = browser.data!!
        assertEquals(AppStart.server.baseUrl() + "/oauth/authorize", authorize.toString().substringBefore('?'))
        assertEquals("S256", authorize.getQueryParameter("code_challenge_method"))
        assertEquals("keskihame://oauth/login", authorize.getQueryParameter("redirect_uri"))
        // The GET carries the full query, and the page it returns holds the Cancel link used
        // above.
        return authorize to URI(authorize.toString()).toURL().readText()
    }

    /** The browser hands the app's return [url] to Android, which opens LaunchActivity; returns the library it opens. */
    private fun returnToApp(library: ActivityController<LibraryActivity>, url: String): ActivityController<LibraryActivity> {
        // The message is the URL itself, so a failure shows what came back.
        assertTrue(url, url.startsWith("keskihame://oauth/login?"))
        // The old library is taken down before relaunch, as when the browser covers it. The caller
        // keeps the returned controller.
        library.pause().stop().destroy()
        return AppStart.relaunch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * This class does not extend ServedStartTest, so it serves its own config. The oauth2Config
     * must be in place before startServer.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // The publisher has moved the app's sign-in to OAuth2.
            AppStart.serveConfigWith(
                """
                "oauth2Config": {"flow": {"type": "pkce"}, "authorization_url": "{{base}}/oauth/authorize", "token_url": "{{base}}/oauth/token",
                  "client_id": "keskihame-app", "scope": "openid profile", "should_use_nonce": true, "username": {"token": "id", "path": ["name"]}},
                """.trimIndent(),
            )
            AppStart.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = AppStart.stopServer()
    }
}
