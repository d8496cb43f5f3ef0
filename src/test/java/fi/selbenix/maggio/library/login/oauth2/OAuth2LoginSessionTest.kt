/*
 * Drives a PKCE login through OAuth2LoginSession from start to finish. Login opens an
 * authorization URL as an activity, the test feeds back a redirect carrying a code, and the
 * session exchanges that code at a local token endpoint. Fixed nonce and code verifier factories
 * make the authorization query and the token request predictable. The endpoint returns an ID token
 * whose nonce is set per test, so the same flow checks both a matching nonce and a mismatched one.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.maggio.library.io.model.OAuth2Config
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OAuth2LoginSessionTest {
    private lateinit var server: HttpServer
    /**
     * Raw form bodies of each token request, in the order they arrived.
     */
    private val tokenRequests = mutableListOf<String>()
    /**
     * The nonce written into the returned ID token. The session's nonce factory always yields n-1.
     */
    private var idTokenNonce = "n-1"

    private fun jwt(payload: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return encoder.encodeToString("""{"alg":"RS256"}""".toByteArray()) + "." + encoder.encodeToString(payload.toByteArray()) + ".c2ln"
    }

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/token") { exchange ->
                tokenRequests += exchange.requestBody.readBytes().decodeToString()
                // The ID token payload carries only the nonce, which is all the nonce check reads
                // from it.
                val body = """{"access_token":"a-1","expires_in":3600,"refresh_token":"r-1","id_token":"${jwt("""{"nonce":"$idTokenNonce"}""")}"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
                exchange.close()
            }
            start()
        }
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun login(): Pair<Uri, Result<Any>> {
        val app = RuntimeEnvironment.getApplication()
        val config = OAuth2Config.parse(JSONObject().apply {
            put("flow", JSONObject().put("type", "pkce"))
            put("authorization_url", "https://login.example/authorize")
            put("token_url", "http://127.0.0.1:${server.address.port}/token")
            put("client_id", "reader")
            put("scope", "openid")
            put("should_use_nonce", true)
        })!!
        // keskihame is the redirect scheme. It appears in the expected redirect_uri and in the
        // redirect passed to handleRedirect.
        val session = OAuth2LoginSession(config, "keskihame", UrlAsyncFactory(AppdataNetworkingImpl(app)), null,
            nonceFactory = { "n-1" }, codeVerifierFactory = { "dBjftJeZ4CVP-mJ92ZHLeH0bCxI3J6N4ebWo3tfe8Ek" })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = CoroutineScope(Dispatchers.Main).async { runCatching { session.login(activity) } }
        // Idling lets login run until it starts the authorization activity. That intent's data is
        // the authorization URL read next.
        shadowOf(Looper.getMainLooper()).idle()
        val authorization = shadowOf(activity).nextStartedActivity.data!!
        // The redirect with code c-1 is sent only after the authorization intent was captured, so
        // the session is already waiting for it.
        CoroutineScope(Dispatchers.Main).async { session.handleRedirect(Uri.parse("keskihame://oauth/login?code=c-1")) }
        val end = System.currentTimeMillis() + 30_000
        while (!result.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return authorization to result.getCompleted()
    }

    @Test
    fun pkceLoginSendsTheChallengeThenExchangesTheCodeWithItsVerifier() {
        val (authorization, result) = login()

        // With S256 the challenge is derived from the fixed verifier, so it can be compared with a
        // precomputed value.
        assertEquals("LTSQAghwJnR9H_J2o4Oy-z_DLff3GDCa17n8y7u9DCI", authorization.getQueryParameter("code_challenge"))
        assertEquals("S256", authorization.getQueryParameter("code_challenge_method"))
        assertEquals("keskihame://oauth/login", authorization.getQueryParameter("redirect_uri"))
        assertEquals("n-1", authorization.getQueryParameter("nonce"))
        // Prefixing ? lets Uri parse the form-encoded body as a query string.
        val exchange = Uri.parse("?" + tokenRequests.single())
        assertEquals("dBjftJeZ4CVP-mJ92ZHLeH0bCxI3J6N4ebWo3tfe8Ek", exchange.getQueryParameter("code_verifier"))
        assertEquals("c-1", exchange.getQueryParameter("code"))
        val tokens = result.getOrThrow() as AccessTokenResponse
        assertEquals("a-1", tokens.accessToken.raw)
        assertEquals("r-1", tokens.refreshToken?.raw)
    }

    @Test
    fun anIdTokenWithAnotherNonceFailsTheLogin() {
        idTokenNonce = "forged"

        // The ID token's nonce differs from n-1. The code exchange still returns tokens, but the
        // login ends in a NonceException.
        assertTrue(login().second.exceptionOrNull() is OAuth2LoginSession.NonceException)
    }
}
