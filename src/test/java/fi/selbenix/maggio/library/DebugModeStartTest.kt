package fi.selbenix.maggio.library

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The debug-mode link from the program's start: `keskihame://set?token=<jwt>` stores the token, shows the alert and
 * restarts the app; the next start checks the token against the embedded key. No key can sign one here, so the
 * link carries an unsigned token with every claim that debug mode asks for, and the next start refuses it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class DebugModeStartTest : ServedStartTest() {
    @Test
    fun anUnsignedDebugModeTokenIsRefusedAtTheRestart() {
        val app = RuntimeEnvironment.getApplication()
        LibraryScreen.start()

        // exp is in seconds since the epoch, an hour ahead (ms / 1000 + 3600), so no claim fails
        // and only the missing signature can.
        val claims = """{"debug_mode":true,"application_id":"${app.packageName}","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        // A JWT is header.payload.signature; with "alg":"none" the signature part is left empty
        // after the last dot.
        val jwt = encode("""{"alg":"none"}""") + "." + encode(claims) + "."
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("keskihame://set?token=$jwt"))
        Robolectric.buildActivity(LaunchActivity::class.java, link).setup()
        LibraryScreen.settle()

        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Debug mode token received. The app will restart.", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The link stores the token as it came, before any check of its signature.
        assertEquals(jwt, AndroidVersionUtils.legacyPreferences(app).getString("DebugMode.jwt", null))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        LibraryScreen.settle()
        val restart = LibraryScreen.nextStarted()!!
        // The restart goes through ProcessPhoenix, which carries the intents to start afterwards
        // in "phoenix_restart_intents"; one, the launch activity, is expected.
        assertEquals(ProcessPhoenix::class.java.name, restart.component!!.className)
        val relaunch = restart.getParcelableArrayListExtra("phoenix_restart_intents", Intent::class.java)!!.single()
        assertEquals(LaunchActivity::class.java.name, relaunch.component!!.className)

        // The restarted process's LibraryApplication.onCreate checks the stored token first; no process can restart
        // inside this JVM, so the test runs that step of the next start itself.
        DebugMode.setDebugModeIfNeeded(app, AndroidVersionUtils.legacyPreferences(app))
        // A refused token leaves the build out of alpha mode; the settings below show the same.
        assertFalse(AlphaBuildSettings.isAlphaBuild)
        val library = AppStart.relaunch(relaunch).get()
        LibraryScreen.openSettings(library)
        // The settings' last rows: the version, and no alpha build row above it.
        LibraryScreen.find(library.window.decorView, "Version")
        assertFalse(LibraryScreen.texts(library.window.decorView).contains("Send debug info"))
    }

    /**
     * JWT parts use base64url with no padding and no line breaks, hence these three flags.
     */
    private fun encode(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
