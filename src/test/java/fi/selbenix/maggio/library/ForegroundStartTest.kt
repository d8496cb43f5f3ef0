package fi.selbenix.maggio.library

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Back in the foreground, the app asks for its config again and refreshes its feeds, showing that it updates until
 * they are in; a changed restart id restarts it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class ForegroundStartTest {
    /**
     * The stub server's log of calls; it is cleared on each return so that a check sees only the
     * calls made after it.
     */
    private val served = AppStart.server.calls

    private fun toBackgroundAndBack(library: ActivityController<LibraryActivity>) {
        // With its only activity stopped, the app counts as in the background.
        library.pause().stop()
        // ProcessLifecycleOwner tells of the background 700 ms after the last activity has paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Cleared after the background is reported, so only the foreground's calls are left to
        // check.
        served.clear()
        library.restart().resume()
    }

    /**
     * Drains the queue of started activities, so each call returns only the starts made since the
     * last one.
     */
    private fun restarts(app: Application): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.className == ProcessPhoenix::class.java.name }.toList()

    @Test
    fun theAppRefreshesInTheForegroundAndRestartsWhenTheServedConfigAsks() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        val library = AppStart.library(AppStart.launch())

        // The config has not changed (304); the news feed and the editions catalogue are fetched again.
        toBackgroundAndBack(library)
        LibraryScreen.until {
            val calls = served.toList()
            val config = calls.indexOf("GET /appconfig If-None-Match 304")
            // The feed must be fetched after the config answer; the catalogue may come at any
            // point.
            config >= 0 && calls.drop(config).any { it.startsWith("GET /news/feeds/front.json") } && calls.any { it.startsWith("GET /editions/catalogs/acme") }
        }
        assertEquals(emptyList<Intent>(), restarts(app))
        // The refresh ends, and with it the indicator of remote data updating.
        val updating = library.get().requireViewById<View>(R.id.m_remote_data_loading_indicator)
        LibraryScreen.until { updating.visibility == View.GONE }

        // The served config names a new restart id: the app hands the launcher's intent to ProcessPhoenix.
        val config = File(content, "appconfig/fi.keskihame.json")
        // Adds the field as the first key of the JSON object by replacing its opening brace.
        config.writeText(config.readText().replaceFirst("{", "{\n  \"force_foreground_restart\": \"2026-12-13\","))
        toBackgroundAndBack(library)
        var restart = emptyList<Intent>()
        // Each poll drains the queue, so what each one finds is collected.
        LibraryScreen.until { restart = restart + restarts(app); restart.isNotEmpty() }
        // A changed config is served in full (200); on failure the message lists every call.
        assertTrue(served.toList().toString(), served.contains("GET /appconfig If-None-Match 200"))
        // ProcessPhoenix carries the intents to relaunch under this extra.
        val relaunch = restart.single().getParcelableArrayListExtra("phoenix_restart_intents", Intent::class.java)!!.single()
        assertEquals(LaunchActivity::class.java.name, relaunch.component!!.className)
    }

    companion object {
        /** A copy of stubs/content whose app config the test changes. */
        private val content: File = Files.createTempDirectory("content").toFile()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            File("stubs/content").copyRecursively(content, overwrite = true)
            // Set before the server starts, so that it serves from the copy.
            System.setProperty("stubserver.content", content.path)
            AppStart.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = AppStart.stopServer()
    }
}
