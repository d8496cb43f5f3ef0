package fi.selbenix.maggio.library

import android.os.Looper
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity
import io.sentry.Sentry
import io.sentry.SentryOptions
import java.time.Duration
import java.util.Collections
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Crash reporting from the program's start: the served remote_reporting rules decide which error reports reach Sentry. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class CrashReportingStartTest {
    // The app retries each refused request after 1, 3 and 5 seconds of real time, one after another: about 50 seconds.
    private fun idleUntilWithClock(condition: () -> Boolean) = LibraryScreen.until(180) {
        // Each check moves the main looper's clock on by a second, so the app's delayed retries
        // come due without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        condition()
    }

    @Test
    fun aReportThatARuleDropsIsNotSentAnotherIs() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        // No push token of an earlier start: without Google Play services getting one fails, and the app reports that.
        AndroidVersionUtils.legacyPreferences(app).edit().remove("push_instance_token").commit()
        // A deployment's DSN turns Sentry on; what passes the app's filter stops at beforeSend, as no Sentry server is had here.
        val sent = Collections.synchronizedList(mutableListOf<String>())
        Sentry.init { options ->
            options.dsn = "https://key@sentry.invalid/1"
            // The event's first fingerprint identifies the report. Returning null from beforeSend
            // drops the event, so nothing leaves the process.
            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> sent += event.fingerprints!!.first(); null }
        }

        // The ad server can't be reached at first: after the app config has come, the launch fails for want of the
        // ad user token, and retries.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // The https listener stays down until the launch has failed once, so the reported launch
        // failure is really made and the retry path runs.
        idleUntilWithClock { MaggioStandalone.state == AppState.RECOVERABLE_ERROR }
        AppStart.https?.start()
        // Only once the listener is back can a retry reach OK.
        idleUntilWithClock { MaggioStandalone.state == AppState.OK }

        // The served rule drops the push token error, which the app did report; the launch failure is sent.
        LibraryScreen.until { ShadowLog.getLogsForTag("RICHIE").any { it.msg.contains("Error getting Firebase ID") } }
        assertFalse(sent.contains("Error getting Firebase ID"))
        assertTrue(sent.toString(), sent.contains("App initialization failed with code 102"))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // One server serves every test of the class; it is stopped after the last.
            AppStart.startServer()
            // The hosts the code names can't be reached at the start (their listener, once started, is stopped).
            AppStart.https?.stop()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = AppStart.stopServer()
    }
}
