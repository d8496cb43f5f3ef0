/*
 * Checks DownloadInfoProvider against a local metadata endpoint that answers according to the
 * bearer token: paid gets the download info JSON, lapsed gets 401, and any other token gets 403.
 * Each call builds a fresh provider whose token provider records why a token was requested. This
 * lets the tests see that the first request uses NoToken and that a rejected request asks again
 * with a reason matching the status. Request query strings are recorded to check the
 * accepted-variants parameter.
 */
package fi.selbenix.editions.internal.entitlements

import android.Manifest
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadInfoProviderTest {
    private val guid = "6f1c1a52-3d4e-4a8b-9c1d-2e3f4a5b6c7d"
    private lateinit var server: HttpServer
    /**
     * Collects the query of every request across all calls in a test, which lets the rejection
     * test count requests.
     */
    private val queries = mutableListOf<String?>()

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/metadata/$guid.json") { exchange ->
                queries += exchange.requestURI.query
                // The status is chosen by the exact Authorization header value.
                val (status, body) = when (exchange.requestHeaders.getFirst("Authorization")) {
                    "Bearer paid" -> 200 to """{"archive_url":"http://127.0.0.1/a.zip","metadata_url":"http://127.0.0.1/m.json","variant_name":"phone","metadata_version":2,"package_version":3,"iv":"00","key":"k1"}"""
                    "Bearer lapsed" -> 401 to "{}"
                    else -> 403 to "{}"
                }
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
     * Builds a provider for the given token, subscribes to downloadInfo for the fixed guid, and
     * idles the main looper until success or error arrives, for up to 30 seconds.
     */
    private fun downloadInfo(token: String, reasons: MutableList<TokenProvider.RequestReason>): Result<DownloadInfo> {
        val tokenProvider = object : TokenProvider {
            override val hasToken = true
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, callback: (String?) -> Unit) {
                reasons += reason
                callback(token)
            }
        }
        // The variants array is sent as the accepted_variants query, joined with a comma and a
        // space.
        val provider = DownloadInfoProvider(
            URL("http://127.0.0.1:${server.address.port}/metadata"),
            AppdataNetworkingImpl(RuntimeEnvironment.getApplication()),
            tokenProvider,
            arrayOf("phone", "tablet"),
        )
        var result: Result<DownloadInfo>? = null
        provider.downloadInfo(guid, false).subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        val end = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!
    }

    @Test
    fun entitledTokenGetsTheDownloadInfo() {
        val reasons = mutableListOf<TokenProvider.RequestReason>()
        val info = downloadInfo("paid", reasons).getOrThrow()

        // archive_url maps to archiveUrl, key to decryptKey, and package_version 3 to
        // archiveVersion; metadata_version 2 is not what archiveVersion reports.
        assertEquals(URL("http://127.0.0.1/a.zip"), info.archiveUrl)
        assertEquals("k1", info.decryptKey)
        assertEquals(3, info.archiveVersion)
        assertEquals(listOf("accepted_variants=phone, tablet"), queries)
        // An accepted first request means there was exactly one token request, and its reason was
        // NoToken.
        assertTrue(reasons.single() is TokenProvider.RequestReason.NoToken)
    }

    @Test
    fun rejectedTokensAreReportedAsNoAccessAfterOneRefresh() {
        val expiredReasons = mutableListOf<TokenProvider.RequestReason>()
        // A 401 ends as EntitlementsExpired, and the retry's token request, the second recorded,
        // has reason NoAccess.
        assertSame(DownloadInfoException.EntitlementsExpired, downloadInfo("lapsed", expiredReasons).exceptionOrNull())
        assertSame(TokenProvider.RequestReason.NoAccess, expiredReasons[1])

        val unentitledReasons = mutableListOf<TokenProvider.RequestReason>()
        // A 403 ends as NoEntitlements, and the retry's token request has a NoEntitlements reason.
        assertSame(DownloadInfoException.NoEntitlements, downloadInfo("free", unentitledReasons).exceptionOrNull())
        assertTrue(unentitledReasons[1] is TokenProvider.RequestReason.NoEntitlements)
        // Two calls of two requests each: the first request and one retry after the token is
        // requested again.
        assertEquals(4, queries.size)
    }
}
