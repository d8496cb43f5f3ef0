/*
 * Runs Fetch manifest downloads against a local HTTP server that serves fixed content by path and
 * counts requests per path. A manifest lists files with a path, hash and size. Fetch places each
 * file in a destination folder and reports to a Download.DownloadDelegate. The tests check three
 * things: a later manifest reuses files whose hash is unchanged instead of requesting them again;
 * a path leading out of the destination fails the download without fetching it; and a missing
 * manifest fails after a single request.
 */
package fi.selbenix.common.richiefetch

import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.download.Download
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FetchTest {
    /**
     * v2 keeps the hash h1 for a.txt and changes css/b.txt from h2 to h3; the bad manifest's only
     * path climbs out of the destination with ../.
     */
    private val content = mapOf(
        "/v1/manifest.json" to """{"files": [{"path": "a.txt", "hash": "h1", "size": 5}, {"path": "css/b.txt", "hash": "h2", "size": 3}]}""",
        "/v1/a.txt" to "alpha",
        "/v1/css/b.txt" to "bee",
        "/v2/manifest.json" to """{"files": [{"path": "a.txt", "hash": "h1", "size": 5}, {"path": "css/b.txt", "hash": "h3", "size": 4}]}""",
        "/v2/a.txt" to "alpha",
        "/v2/css/b.txt" to "bee2",
        "/bad/manifest.json" to """{"files": [{"path": "../escape.txt", "hash": "h4", "size": 1}]}""",
        "/bad/escape.txt" to "x",
    )
    /**
     * Concurrent types are used because the server handles requests on its own threads while the
     * test reads the counts.
     */
    private val requests = ConcurrentHashMap<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            val body = content[path]?.toByteArray()
            // Unknown paths get 404 with a length of -1, which for this server means no response
            // body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    /**
     * Each test gets its own temporary directory, which also holds Fetch's temp folder; tearDown
     * deletes it.
     */
    private val baseDir = Files.createTempDirectory("fetch").toFile()
    private val fetch = Fetch(baseDir, File(baseDir, "temp"), AppdataNetworkingImpl(RuntimeEnvironment.getApplication()))

    @After
    fun tearDown() {
        server.stop(0)
        baseDir.deleteRecursively()
    }

    /**
     * Both success and failure count done down, so the wait ends on either outcome, and succeeded
     * tells them apart.
     */
    private class Delegate : Download.DownloadDelegate {
        val done = CountDownLatch(1)
        var succeeded = false
        val files = mutableListOf<String>()

        override fun onDownloadProgress(download: Download, totalBytesSoFar: Long, totalBytesToDownload: Long) {}

        override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
            files.add(fileRelativePath)
        }

        override fun onDownloadSuccess(download: Download) {
            succeeded = true
            done.countDown()
        }

        override fun onDownloadFail(download: Download, exception: Exception?) {
            done.countDown()
        }
    }

    /**
     * Uses baseDir/version and baseDir/version-assets as the two paths, reads files back from the
     * latter, and fails the test if no outcome arrives within 30 seconds.
     */
    private fun download(version: String): Pair<Delegate, File> {
        val folder = File(baseDir, "$version-assets")
        val delegate = Delegate()
        fetch.startDownloadingManifest(
            "http://127.0.0.1:${server.address.port}/$version/manifest.json",
            File(baseDir, version).absolutePath,
            folder.absolutePath,
            delegate,
        )
        assertTrue(delegate.done.await(30, TimeUnit.SECONDS))
        return delegate to folder
    }

    private fun requestCount(path: String) = requests[path]?.get() ?: 0

    @Test
    fun newManifestDownloadsOnlyChangedFiles() {
        val (first, firstFolder) = download("v1")
        assertTrue(first.succeeded)
        assertEquals("bee", File(firstFolder, "css/b.txt").readText())

        // v2 runs on the same Fetch after v1 has finished, so the v1 copies are available to
        // reuse.
        val (second, secondFolder) = download("v2")

        assertTrue(second.succeeded)
        // Both paths are reported, including a.txt, which was not downloaded again.
        assertEquals(setOf("a.txt", "css/b.txt"), second.files.toSet())
        assertEquals("alpha", File(secondFolder, "a.txt").readText())
        assertEquals("bee2", File(secondFolder, "css/b.txt").readText())
        // a.txt keeps hash h1 and is never requested under v2, while css/b.txt changed hash and is
        // fetched once.
        assertEquals(0, requestCount("/v2/a.txt"))
        assertEquals(1, requestCount("/v2/css/b.txt"))
    }

    @Test
    fun fileOutsideDestinationFailsDownload() {
        val (delegate, _) = download("bad")

        assertFalse(delegate.succeeded)
        // bad-assets/../escape.txt would resolve to baseDir/escape.txt, and nothing is written
        // there.
        assertFalse(File(baseDir, "escape.txt").exists())
        assertNull(requests["/bad/escape.txt"])
    }

    @Test
    fun missingManifestFailsDownload() {
        // Nothing is served under /none, so the manifest request gets a 404.
        val (delegate, _) = download("none")

        assertFalse(delegate.succeeded)
        // Exactly one request was made, so the 404 is not retried.
        assertEquals(1, requestCount("/none/manifest.json"))
    }
}
