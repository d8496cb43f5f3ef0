/*
 * Runs slot ads end to end against a local HTTP server. AdManager fetches an ad selector script,
 * downloads the zipped ad package listed there, and unpacks it. The ad is then shown in an AdView,
 * and the selector's state is saved to a file. The served selector offers one ad, a, only once it
 * has been enabled and only to slots where it has not yet been shown, so after one display the
 * saved state maps that slot to a. The server's base URL is put in a system property before the
 * manager is created, and tearDown clears it.
 */
package fi.selbenix.ads

import android.Manifest
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SlotAdJobTest {
    private val app = RuntimeEnvironment.getApplication()

    // One ad, shown at most once per slot.
    private val selector = """
        var adSelector = (function () {
            var enabled = {};
            var shown = {};
            var instance = {
                getAdList: function () { return [{id: "a", url: "BASE/ads/a.zip"}]; },
                enableAd: function (id) { enabled[id] = true; },
                getAd: function (query) { return enabled.a && !shown[query.slotName] ? {id: "a"} : null; },
                didShowAdForSlot: function (id, slot) { shown[slot] = id; },
                didNotShowAdForSlot: function (id, slot) {},
                getState: function () { return JSON.stringify(shown); },
                setState: function (state) { shown = JSON.parse(state); }
            };
            return {getInstance: function () { return instance; }};
        })();
    """.trimIndent()

    /**
     * The package is a zip with a single index.html; the test later reads this text back from the
     * ad's localIndex file, which shows the package was unpacked after download.
     */
    private val adPackage = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("index.html"))
            zip.write("<html><body>Ad A</body></html>".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    /**
     * Port 0 lets the system pick a free port, and the handlers read the chosen port back from
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The path contains the app id passed to AdManager.create. The BASE/ placeholder in the
        // script is replaced by this server's root, so the listed ad URL resolves to the
        // /ads/a.zip handler below.
        createContext("/slots/v2/android/slotapp/adselector.js") { exchange ->
            val body = selector.replace("BASE/", "http://127.0.0.1:${address.port}/").toByteArray()
            exchange.responseHeaders.add("ETag", "\"s1\"")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        createContext("/ads/a.zip") { exchange ->
            exchange.sendResponseHeaders(200, adPackage.size.toLong())
            exchange.responseBody.write(adPackage)
            exchange.close()
        }
        start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.clearProperty("TEST_RUNNER_SERVER_URL")
    }

    /**
     * Polls the condition, running queued main-looper tasks between checks, for at most 60
     * seconds; on timeout it returns quietly and the next assertion reports the failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun slotAdIsDownloadedShownInAnAdViewAndCounted() {
        // Network permissions are granted on the shadow application before the manager starts
        // downloading.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        System.setProperty("TEST_RUNNER_SERVER_URL", "http://127.0.0.1:${server.address.port}/")
        val manager = AdManager.create(app, "slotapp")
        var downloaded = false
        // The listener only flips a flag; the test waits for it before asking for a flight, so the
        // selector and the ad package are both in place.
        manager.addSlotListener { downloaded = true }
        manager.setUsesSlotAds()
        idleUntil { downloaded }

        // The first request for the article slot gets ad a, because the script's getAd returns it
        // while article is absent from the shown map.
        val flight = manager.nextFlightForSlot("article")!!
        assertEquals("a", flight.ad.identifier)
        assertEquals("<html><body>Ad A</body></html>", flight.ad.localIndex.readText())

        val adView = AdView(app)
        adView.configure(flight, null)
        // configure builds the web view wrapper later, via the main looper, so didAppear is called
        // only once the wrapper exists.
        idleUntil { adView.webViewWrapper != null }
        // After this appear, disappear and dispose sequence, the display has been recorded for the
        // article slot, as the next assertions show.
        adView.didAppear()
        adView.didDisappear()
        adView.dispose()

        // getAd now finds article in shown and returns null, so no flight is offered for that
        // slot.
        assertNull(manager.nextFlightForSlot("article"))
        // The state file lives in a folder named after the app id and may appear only later, hence
        // the wait before reading it.
        val state = File(app.filesDir, "RichieAds-slotapp/adselectorstatev2.json")
        idleUntil { state.exists() }
        // The file holds getState's output, which is JSON.stringify of shown: one slot, article,
        // mapped to ad a.
        assertEquals("""{"article":"a"}""", state.readText())
        // A different slot still gets ad a, since shown is tracked per slot name.
        assertTrue(manager.nextFlightForSlot("page") != null)
    }
}
