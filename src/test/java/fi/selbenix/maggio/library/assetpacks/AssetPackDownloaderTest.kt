/*
 * Runs an AssetPackDownloader against a local HTTP server that serves two versions of a manifest
 * and its single data file, and checks how the process-wide AssetPackHolder changes. A successful
 * download replaces the held pack and removes the previous pack's directory in the background. A
 * download whose manifest is missing returns false and leaves the held pack as it was. The
 * download helper turns the asynchronous result into a Boolean by idling the main looper until the
 * callback fires.
 */
package fi.selbenix.maggio.library.assetpacks

import android.Manifest
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssetPackDownloaderTest {
    /**
     * Each manifest's size equals the byte length of its file's body: 2 for the first and 12 for
     * the second. The hashes differ, so the second pack counts as new content.
     */
    private val content = mapOf(
        "/v1/manifest.json" to """{"files": [{"path": "news_layouts.json", "hash": "h1", "size": 2}]}""",
        "/v1/news_layouts.json" to "{}",
        "/v2/manifest.json" to """{"files": [{"path": "news_layouts.json", "hash": "h2", "size": 12}]}""",
        "/v2/news_layouts.json" to """{"rows": []}""",
    )
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port when
     * the URLs are built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = content[exchange.requestURI.path]?.toByteArray()
            // Unknown paths get 404 with length -1, meaning no body. This is how the v3 download
            // fails.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val baseDir = Files.createTempDirectory("fetch").toFile()

    @After
    fun tearDown() {
        server.stop(0)
        baseDir.deleteRecursively()
    }

    private fun AssetPackDownloader.download(version: String): Boolean {
        val app = RuntimeEnvironment.getApplication()
        var result: Boolean? = null
        downloadAssetPack(app, "http://127.0.0.1:${server.address.port}/$version/manifest.json").subscribe { ok -> result = ok }
        val end = System.currentTimeMillis() + 30_000
        // The result is delivered through the main looper, which only advances when idled. If
        // nothing arrives within 30 seconds, the !! below throws.
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!
    }

    @Test
    fun aNewPackReplacesTheOldOneAndAFailedOneKeepsIt() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val downloader = AssetPackDownloader(Fetch(baseDir, File(baseDir, "temp"), AppdataNetworkingImpl(app)))

        assertTrue(downloader.download("v1"))
        val first = AssetPackHolder.assetPack!!
        assertEquals("{}", first.getDataFile("news_layouts.json")!!.decodeToString())

        assertTrue(downloader.download("v2"))
        assertEquals("""{"rows": []}""", AssetPackHolder.assetPack!!.getDataFile("news_layouts.json")!!.decodeToString())
        val end = System.currentTimeMillis() + 10_000
        // The old directory is deleted asynchronously, so the check waits up to 10 seconds for it
        // to disappear.
        while (first.assetsDirFile.exists() && System.currentTimeMillis() < end) Thread.sleep(5)
        assertFalse(first.assetsDirFile.exists())

        assertFalse(downloader.download("v3"))
        assertEquals("""{"rows": []}""", AssetPackHolder.assetPack!!.getDataFile("news_layouts.json")!!.decodeToString())
    }
}
