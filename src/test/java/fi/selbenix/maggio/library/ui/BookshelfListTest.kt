/*
 * Runs ListAPIService against a local JDK HttpServer on a free port, using the real parser,
 * networking, download queue and a file cache. It waits for asynchronous results by pumping the
 * Robolectric main looper. The server records the method, path and Authorization header of every
 * request, answers GET with a fixed list body and answers everything else with 204. The tests
 * cover fetching and caching the "saved" list, optimistic adds sent as PUT, reading the cache in a
 * new service, refusal without a token and the cap on pending operations.
 */
package fi.selbenix.maggio.library.ui

import android.os.Looper
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The saved-items list of the list API: fetched, cached, and changed by add operations. */
@RunWith(RobolectricTestRunner::class)
class BookshelfListTest {
    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 lets the system pick a free port; the real port is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/lists") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Authorization")}")
            // The body holds a "saved" list and an "other" list, and the tests expect only the
            // list named in ListAPIService to be used.
            val body = """{"data":{"saved":[{"id":"a1"},{"id":"b2"}],"other":[{"id":"x"}]}}""".toByteArray()
            if (exchange.requestMethod == "GET") {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else {
                // A length of -1 tells HttpServer that the 204 has no response body.
                exchange.sendResponseHeaders(204, -1)
            }
            exchange.close()
        }
        start()
    }
    private val app = RuntimeEnvironment.getApplication()
    private val cacheFile = File(app.cacheDir, "list-cache")
    /**
     * The token has three dot-separated parts, and its middle part is URL-safe, unpadded Base64 of
     * a JSON object with a sub claim.
     */
    private val token = "eyJhbGciOiJIUzI1NiJ9." + Base64.encodeToString("""{"sub":"user-1"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".sig"

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun service(jwt: String?): ListAPIService {
        val json = JsonSerialization.default
        val parser = ListAPIParser(json)
        // The lambda supplies the token for each request; null means signed out.
        val api = ListAPI("http://127.0.0.1:${server.address.port}/lists", json) { jwt }
        val networking = ListAPINetworking(api, URLSingleFactory.make(URLDownloadQueue("test", app)), parser)
        // The 2 matches the second test, where the third of three adds is rejected once two
        // operations are pending.
        return ListAPIService("saved", 2, networking, parser, ListAPICache(cacheFile))
    }

    /**
     * Polls for up to 20 seconds, idling the main looper between checks so that posted callbacks
     * run. It then asserts once more, so a timeout fails the test.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun updateFetchesTheListCachesItAndAddsGoThroughTheServer() {
        val service = service(token)
        service.update()
        awaitMain { service.getState().items.map { it.id }.toSet() == setOf("a1", "b2") }
        awaitMain { cacheFile.exists() }

        service.add("c3")
        // computedItems includes the pending add at once, before the server replies. items gains
        // c3 only after the operation finishes, as checked below.
        assertEquals(setOf("a1", "b2", "c3"), service.getState().computedItems.map { it.id }.toSet())
        awaitMain { service.getState().operations.isEmpty() }
        assertEquals(setOf("a1", "b2", "c3"), service.getState().items.map { it.id }.toSet())
        // The request log shows exactly one GET for the fetch and one PUT to the item's path, both
        // with the bearer token.
        assertEquals(listOf("GET /lists Bearer $token", "PUT /lists/saved/c3 Bearer $token"), requests.toList())

        // A new service shows the cached list before any network update.
        val restarted = service(token)
        // The restarted service shares cacheFile with the first one.
        awaitMain { restarted.getState().items.map { it.id }.toSet() == setOf("a1", "b2") }
    }

    @Test
    fun withoutATokenAnAddIsRefusedAndTooManyOperationsAreRejected() {
        val failures = mutableListOf<Failure>()
        val signedOut = service(null)
        signedOut.events.subscribe { if (it is Event.ServiceFailure) failures.add(it.error) }
        signedOut.add("c3")
        // Without a token the add fails at once with AuthenticationRequired, and nothing is
        // queued.
        assertTrue(failures.single() is Failure.AuthenticationRequired)
        assertTrue(signedOut.getState().operations.isEmpty())

        val signedIn = service(token)
        signedIn.events.subscribe { if (it is Event.ServiceFailure) failures.add(it.error) }
        listOf("d1", "d2", "d3").forEach { signedIn.add(it) }
        // With a limit of 2, d1 and d2 are queued and d3 is refused with TooManyOperations.
        assertEquals(2, signedIn.getState().operations.size)
        assertTrue(failures.last() is Failure.TooManyOperations)
        // The add refused in the signed-out service never reached the server.
        assertTrue(requests.none { it.contains("c3") })
    }
}
