/*
 * Checks how EntitlementsProvider refreshes a user's entitlement token against a local HTTP
 * endpoint. It sends the current token as a Bearer header, stores the token the server issues, and
 * exposes the entitlements listed in that token's payload. Each test sets the server's reply
 * through response, and the server records every Authorization header it receives. Tokens the
 * provider cannot accept yield an empty entitlement list. A 401 carrying the logout header
 * produces an unauthorized signal before the failed update.
 */
package fi.selbenix.maggio.library.entitlements

import android.Manifest
import android.os.Looper
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntitlementsProviderTest {
    private lateinit var server: HttpServer
    /**
     * Status, body and optional richie-logout header value that the next request will receive.
     */
    private var response: Triple<Int, String, String?> = Triple(200, "{}", null)
    private val authorizations = mutableListOf<String?>()

    private val tokenGateway = object : TokenGateway {
        // The entitlements in this starting token are never expected back, so a passing test shows
        // the list came from the issued token.
        override var token: String? = jwt("""{"sub":"u1","entitlements":["old"]}""")
    }
    private val purchasedProductsGateway = object : PurchasedProductsGateway {
        override var purchasedProducts: InAppPurchaseDescriptions? = null
    }

    /**
     * Builds a token as three dot-separated base64url segments without padding. The tests read
     * only the header and payload, and the third segment is fixed.
     */
    private fun jwt(payload: String, header: String = """{"alg":"ES256","typ":"JWT"}"""): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return encoder.encodeToString(header.toByteArray()) + "." + encoder.encodeToString(payload.toByteArray()) + ".c2ln"
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/entitlements") { exchange ->
                authorizations += exchange.requestHeaders.getFirst("Authorization")
                val (status, body, logout) = response
                logout?.let { exchange.responseHeaders.add("richie-logout", it) }
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
                exchange.close()
            }
            start()
        }
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    /**
     * Builds a fresh provider on each call. The token gateway, the recorded headers and the server
     * stay shared between calls within one test.
     */
    private fun refresh(): Pair<EntitlementsProvider, List<Any>> {
        val app = RuntimeEnvironment.getApplication()
        val gson = Gson()
        val provider = EntitlementsProvider(
            EntitlementsEndpoint.create("http://127.0.0.1:${server.address.port}/entitlements", "POST"),
            UrlAsyncFactory(AppdataNetworkingImpl(app)),
            tokenGateway,
            purchasedProductsGateway,
            gson,
            EntitlementsAnalyticsDataStore(app, gson),
        ) { true }
        val events = mutableListOf<Any>()
        provider.entitlementsUpdate.subscribe { events += it }
        provider.unauthorizedResponseObservable.subscribe { events += "unauthorized" }
        // True only confirms that the refresh was started. The outcome arrives later on the update
        // stream.
        assertTrue(provider.refreshEntitlementsIgnoringExpiry())
        val end = System.currentTimeMillis() + 30_000
        // Waits until any EntitlementsUpdate has been emitted, idling the main looper so its
        // callbacks run, with a 30 second limit.
        while (events.none { it is EntitlementsUpdate } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return provider to events
    }

    @Test
    fun refreshStoresTheIssuedTokenAndItsEntitlements() {
        val issued = jwt("""{"sub":"u1","entitlements":["news","epaper"]}""")
        response = Triple(200, """{"token":"$issued","analytics_data":{"tier":"gold"}}""", null)

        val (provider, events) = refresh()

        assertEquals(listOf("Bearer " + jwt("""{"sub":"u1","entitlements":["old"]}""")), authorizations)
        assertEquals(listOf(EntitlementsUpdate.Success(issued)), events)
        assertEquals(listOf("news", "epaper"), provider.getCurrentEntitlements())
        assertEquals(mapOf("tier" to "gold"), provider.analyticsData)
    }

    @Test
    fun malformedTokensGrantNothingAndALogout401SignalsUnauthorized() {
        // This token's header has no alg field.
        response = Triple(200, """{"token":"${jwt("""{"entitlements":["news"]}""", header = """{"typ":"JWT"}""")}"}""", null)
        assertEquals(emptyList<String>(), refresh().first.getCurrentEntitlements())

        // Two segments instead of three, so the value is not accepted as a token.
        response = Triple(200, """{"token":"news.epaper"}""", null)
        assertEquals(emptyList<String>(), refresh().first.getCurrentEntitlements())

        response = Triple(401, "{}", "1")
        val (_, events) = refresh()
        // The unauthorized signal must come first, because events are stored in the order they
        // were emitted.
        assertEquals("unauthorized", events.first())
        assertTrue(events.last() is EntitlementsUpdate.Failure)
    }
}
