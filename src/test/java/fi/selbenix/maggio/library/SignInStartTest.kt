package fi.selbenix.maggio.library

import android.content.Intent
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Sign-in and sign-out from the program's start: settings' Sign in opens the asset pack's sign-in page in the app,
 * whose form returns the login token through LaunchActivity; the stand-in's entitlements JWT signs the reader in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class SignInStartTest : ServedStartTest() {
    @Test
    fun theReaderSignsInOnTheSignInPageAndSignsOutInSettings() {
        // The controller is kept, not the activity, so signIn can pause, stop and destroy it.
        var library = LibraryScreen.start()
        val entitlements = Provider.async!!.entitlementsProvider.get()!!
        val updates = mutableListOf<EntitlementsUpdate>()
        // Collects every update from here on, across both sign-ins.
        entitlements.entitlementsUpdate.subscribe { updates += it }

        // A login token the stand-in does not know: it refuses the entitlements and the reader stays signed out.
        library = signIn(library, "nobody")
        LibraryScreen.until { updates.any { it is EntitlementsUpdate.Failure } }
        LibraryScreen.openSettings(library.get())
        LibraryScreen.find(library.get().window.decorView, "Sign in")
        assertFalse(LibraryScreen.texts(library.get().window.decorView).contains("Sign out"))

        library = signIn(library, "reader-login")
        LibraryScreen.until { entitlements.getCurrentEntitlements() == listOf("acme/daily") }
        LibraryScreen.openSettings(library.get())
        // signIn passes the login token as the display name, so settings shows it.
        LibraryScreen.find(library.get().window.decorView, "reader-login")
        LibraryScreen.find(library.get().window.decorView, "Sign out")

        LibraryScreen.tapButton(library.get(), "Sign out")
        // Sign-out clears the token at once, with no wait.
        assertNull(Provider.static.userProfile.distfreeToken)
        assertEquals(emptyList<String>(), entitlements.getCurrentEntitlements())
        LibraryScreen.find(library.get().window.decorView, "Sign in")
    }

    /** Settings, Sign in, and the sign-in page's form sent with [loginToken]; returns the library that its return opens. */
    private fun signIn(library: ActivityController<LibraryActivity>, loginToken: String): ActivityController<LibraryActivity> {
        LibraryScreen.openSettings(library.get())
        LibraryScreen.tapButton(library.get(), "Sign in")
        val page = LibraryScreen.waitFor { LibraryScreen.webView(library.get(), "sign-in.html") }
        val url = shadowOf(page).lastLoadedUrl
        // The asset pack's page, as the app's own local server serves it to the WebView.
        assertTrue(url, url.startsWith("http://localhost:"))
        val served = LibraryScreen.fetch(url)
        // The served page builds the return link from its token field, URL-encoded.
        assertTrue(served, served.contains("'keskihame://login?token=' + encodeURIComponent(this.token.value)"))

        // The tokens used here need no encoding, so they go into the link as they are.
        LibraryScreen.follow(page, "keskihame://login?token=$loginToken&displayname=$loginToken")
        val view = LibraryScreen.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Resolved through the manifest, so the app's own link handling is what catches the
        // return.
        assertEquals(LaunchActivity::class.java.name, library.get().packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        // The old library is torn down before the one that the return opens.
        library.pause().stop().destroy()
        return AppStart.relaunch(view)
    }
}
