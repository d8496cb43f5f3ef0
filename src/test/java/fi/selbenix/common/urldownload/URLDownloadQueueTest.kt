/*
 * Drives URLDownload and EtagDownload through a real URLDownloadQueue against loopback servers.
 * Each test waits on a CountDownLatch released from the completion callback and then checks the
 * values the callback stored. The /feed handler always sends ETag "v1" and answers 304 with no
 * body when If-None-Match carries that tag, otherwise 200 with the body. Two more tests use a
 * socket that drops every connection and a destination whose folder cannot be made, to check retry
 * counting and early failure.
 */
package fi.selbenix.common.urldownload

import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.EtagDownload
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class URLDownloadQueueTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/feed") { exchange ->
            val body = "feed body".toByteArray()
            // The header is added before either reply, so a 304 also carries the ETag.
            exchange.responseHeaders.add("ETag", "\"v1\"")
            if (exchange.requestHeaders.getFirst("If-None-Match") == "\"v1\"") {
                // A length of -1 sends no body, as a 304 requires.
                exchange.sendResponseHeaders(304, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }
    /**
     * Built per test instance, so queued work from one test does not carry into another.
     */
    private val queue = URLDownloadQueue("test", RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun url(path: String) = URL("http://127.0.0.1:${server.address.port}$path")

    /**
     * etag is a var so that EtagDownload can write back the tag the server sent; the tests read it
     * after completion.
     */
    private class Delegate(override var etag: String?) : EtagDownload.Delegate {
        val done = CountDownLatch(1)
        var result: EtagDownload.Result? = null

        override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
            // result is set before countDown, and the latch's release makes that write visible to
            // the thread returning from await.
            this.result = result
            done.countDown()
        }
    }

    private fun etagDownload(etag: String?): Pair<URLDownload, Delegate> {
        val download = queue.urlDownloadFactory.downloadToMemory(url("/feed"))
        val delegate = Delegate(etag)
        EtagDownload(download, queue).download(delegate)
        // Fails the test, rather than hanging, if no completion comes within 20 seconds.
        assertTrue(delegate.done.await(20, TimeUnit.SECONDS))
        return download to delegate
    }

    @Test
    fun downloadsBodyAndEtagFromServer() {
        val (download, delegate) = etagDownload(etag = null)

        assertEquals(EtagDownload.Result.SUCCESS, delegate.result)
        assertEquals("feed body", download.responseAsUTF8String)
        // With no etag to start from, the delegate ends up holding the server's tag, quotes
        // included.
        assertEquals("\"v1\"", delegate.etag)
    }

    @Test
    fun unchangedContentIsNotModifiedAndKeepsEtag() {
        val (download, delegate) = etagDownload(etag = "\"v1\"")

        // Sending "\"v1\"" as the known tag makes the server answer 304, which the download
        // reports as its status and EtagDownload maps to NOT_MODIFIED.
        assertEquals(304, download.httpStatusCode)
        assertEquals(EtagDownload.Result.NOT_MODIFIED, delegate.result)
        assertEquals("\"v1\"", delegate.etag)
    }

    @Test
    fun failedConnectionIsRetriedThenGivenUp() {
        // A bare socket that accepts and closes each connection at once, so every attempt fails
        // without an HTTP reply and the counter records how many were made.
        val socket = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
        val connections = AtomicInteger()
        thread(isDaemon = true) {
            // runCatching ends the loop quietly when socket.close() makes accept throw.
            runCatching { while (true) socket.accept().use { connections.incrementAndGet() } }
        }
        val done = CountDownLatch(1)
        // Starts true, so false can only come from a completion that reported failure.
        var succeeded = true
        val download = URLDownload(URL("http://127.0.0.1:${socket.localPort}/x"))
        // Two retries after the first attempt gives 1 + 2 = 3 connections, which the test asserts.
        download.maxRetryCount = 2
        // A streamed upload keeps HttpURLConnection from retrying on its own, so each attempt is one connection.
        download.requestMethod = URLDownload.RequestMethod.POST
        download.bytesToUpload = "x".toByteArray()
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                succeeded = success
                done.countDown()
            }
        }

        queue.queueDownload(download)

        assertTrue(done.await(20, TimeUnit.SECONDS))
        // Closed only after completion, so the accept loop has seen every attempt.
        socket.close()
        assertFalse(succeeded)
        assertEquals(3, connections.get())
    }

    @Test
    fun downloadWhoseFolderCannotBeMadeFailsAtOnce() {
        // The destination's parent is a plain file, so no folder can be made there.
        val blocker = java.io.File.createTempFile("blocker", null).apply { deleteOnExit() }
        val done = CountDownLatch(1)
        var failure: Exception? = null
        // The destination's parent folder, issue, would have to sit inside the temp file.
        val download = URLDownload(url("/feed"), java.io.File(blocker, "issue/page.pdf"))
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // takeUnless keeps the exception only when the download did not succeed.
                failure = exception.takeUnless { success }
                done.countDown()
            }
        }

        queue.queueDownload(download)

        assertTrue(done.await(20, TimeUnit.SECONDS))
        // The failure must be reported as an IOException.
        assertTrue(failure is java.io.IOException)
    }
}
