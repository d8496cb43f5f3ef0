/*
 * Runs an OAuth2 authorization-code login with PKCE, plus a token refresh, against the endpoints
 * in OAuth2Config. login stores a continuation, opens the authorization URL, and suspends. The app
 * must then pass the redirect URI to handleRedirect, which exchanges the code at the token URL and
 * resumes the waiting login with the parsed AccessTokenResponse or an exception. One code verifier
 * per session supplies both the challenge in the URL and the verifier in the token request. A
 * configured nonce is stored while building the URL and checked against the ID token. refresh
 * posts a refresh_token grant and returns the parsed RefreshTokenResponse.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactoryInterface
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.OAuth2Config

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@Suppress("BlockingMethodInNonBlockingContext")
class OAuth2LoginSession(
    private val config: OAuth2Config,
    private val urlScheme: String,
    private val urlFactory: UrlAsyncFactoryInterface,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val nonceFactory: () -> String = { UUID.randomUUID().toString() },
    codeVerifierFactory: () -> String = ::generateCodeVerifier,
) {

    // Thrown inside handleRedirect when the ID token nonce check fails, and delivered to the login
    // caller through resumeWithException.
    class NonceException(message: String) : IllegalStateException(message)

    // Set by login and read by handleRedirect; while it is null, handleRedirect returns without
    // doing anything.
    private var continuation: CancellableContinuation<Any>? = null
    // The registered deserializer lets token fields in the response classes parse into
    // OAuth2Token.
    private val gson: Gson =
        GsonBuilder().registerTypeAdapter(OAuth2Token::class.java, OAuth2TokenDeserializer())
            .create()
    // Created once at construction, so the challenge in the authorization URL and the verifier in
    // the token request derive from the same value.
    private val codeVerifier: CodeVerifier = CodeVerifier(codeVerifierFactory())
    // Set only when config.shouldUseNonce; once non-null, handleRedirect requires a matching nonce
    // claim in the ID token.
    private var nonce: String? = null

    private fun addConsentParameters(builder: Uri.Builder) {
        // Without a consent provider, no consent parameters are added.
        val consentProvider = privacyPolicyConsent ?: return
        val consentParameterMapping = config.consentExtraParameters.keyParameters
        // For each consent key, exactly one of its two parameter sets is appended, depending on
        // the current consent answer; this runs for the authorization URL and for both token
        // request bodies.
        for ((consentKey, parameters) in consentParameterMapping) {
            val hasConsent = consentProvider.hasPrivacyConsentForKey(consentKey)
            val parametersToAdd = if (hasConsent) {
                // User has consent. Get the parameters for consent.
                parameters.hasConsent
            } else {
                // User does not have consent. Get the parameters for no consent.
                parameters.noConsent
            }

            parametersToAdd.forEach {
                builder.appendQueryParameter(it.key, it.value)
            }
        }
    }

    private fun makePKCEAuthorizationUrl(): String {
        // Step 1: Make a PKCE URL for authorization.
        val uriBuilder: Uri.Builder = Uri.parse(config.authorizationUrl.url.toString()).buildUpon()
        uriBuilder.appendQueryParameter("response_type", "code")
        uriBuilder.appendQueryParameter("code_challenge", codeVerifier.challenge)
        uriBuilder.appendQueryParameter("code_challenge_method", "S256") // SHA256
        uriBuilder.appendQueryParameter("client_id", config.clientId.value)
        // Both this and the token request take their redirect_uri from makeRedirectUrl, so the two
        // values are identical.
        uriBuilder.appendQueryParameter("redirect_uri", makeRedirectUrl())
        uriBuilder.appendQueryParameter("scope", config.scope.value)

        addConsentParameters(uriBuilder)

        // appendQueryParameter never replaces an existing key, so an extra parameter that repeats
        // a standard name appears twice.
        config.extraParameters.forEach { (key, value) ->
            uriBuilder.appendQueryParameter(key.value, value.value)
        }
        if (config.shouldUseNonce) {
            // A new nonce is made on every URL build and overwrites the stored one, so only the
            // latest login's nonce is checked.
            val tokenNonce = nonceFactory()
            uriBuilder.appendQueryParameter("nonce", tokenNonce)
            nonce = tokenNonce
        }

        return uriBuilder.build().toString()
    }

    private fun makePKCETokenRequest(code: String): URLDownloadRequest {
        // The builder is used only to form-encode the parameters; its encoded query becomes the
        // POST body.
        val requestBodyBuilder = Uri.Builder()
        requestBodyBuilder.appendQueryParameter("grant_type", "authorization_code")
        requestBodyBuilder.appendQueryParameter("client_id", config.clientId.value)
        requestBodyBuilder.appendQueryParameter("code_verifier", codeVerifier.value)
        requestBodyBuilder.appendQueryParameter("code", code)
        requestBodyBuilder.appendQueryParameter("redirect_uri", makeRedirectUrl())

        addConsentParameters(requestBodyBuilder)

        // encodedQuery yields a string like grant_type=authorization_code&client_id=..., matching
        // the form-urlencoded header below.
        val requestBody = requestBodyBuilder.build().encodedQuery ?: error("Failed to encode query")
        return URLDownloadRequest(
            config.tokenUrl.url,
            method = URLDownload.RequestMethod.POST,
            headers = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            bytesToUpload = requestBody.toByteArray(),
        )
    }

    private fun makeRedirectUrl(): String {
        return Uri.parse("$urlScheme://oauth/login").toString()
    }

    private fun makeRefreshTokenRequest(token: OAuth2Token<OAuth2TokenType.Refresh>): URLDownloadRequest {
        val requestBodyBuilder = Uri.Builder()
        requestBodyBuilder.appendQueryParameter("grant_type", "refresh_token")
        requestBodyBuilder.appendQueryParameter("client_id", config.clientId.value)
        requestBodyBuilder.appendQueryParameter("refresh_token", token.raw)

        addConsentParameters(requestBodyBuilder)

        val requestBody = requestBodyBuilder.build().encodedQuery ?: error("Failed to encode query")
        return URLDownloadRequest(
            config.tokenUrl.url,
            method = URLDownload.RequestMethod.POST,
            headers = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            bytesToUpload = requestBody.toByteArray(),
        )
    }

    // Reified T lets one helper parse both AccessTokenResponse and RefreshTokenResponse. The bytes
    // are decoded with the platform default charset, and a null result from Gson becomes an
    // IllegalStateException.
    private inline fun <reified T> readTokenResponse(response: URLDownloadMemoryResponse): T {
        return gson.fromJson(String(response.bytes), T::class.java)
            ?: error("No token response")
    }

    private fun startPKCEAuthorizationFlow(context: Context) {
        // Step 2: Allow the user to log in.
        val url = makePKCEAuthorizationUrl()
        // Control leaves the app here; the login resumes only when the redirect is handed to
        // handleRedirect.
        CommonIntentLauncher.openUrl(url, context)
    }

    private suspend fun startRefreshSession(token: OAuth2Token<OAuth2TokenType.Refresh>): RefreshTokenResponse {
        // Step 4: Refresh the token
        val request = makeRefreshTokenRequest(token)
        val response = urlFactory.makeMemory(request)
        // Assumes makeMemory returns a URLDownloadMemoryResponse; any other type throws
        // ClassCastException to the refresh caller.
        return readTokenResponse<RefreshTokenResponse>(response as URLDownloadMemoryResponse)
    }

    suspend fun handleRedirect(uri: Uri) {
        // Step 2.5: We have been redirected with parameters.
        withContext(CoroutineContexts.network) {
            val cont = continuation ?: return@withContext
            val code = uri.getQueryParameter("code")
            // A redirect without a code fails the pending login instead of leaving it suspended.
            if (code == null) {
                cont.resumeWithException(IllegalStateException("No code in redirect"))
                return@withContext
            }
            // Step 3: Get a token using the code, verifying the code challenge.
            val request = makePKCETokenRequest(code)
            try {
                val response = urlFactory.makeMemory(request)
                val tokenResponse = readTokenResponse<AccessTokenResponse>(response as URLDownloadMemoryResponse)
                // The check runs only if a nonce was sent. For example, if nonce "abc" was sent
                // and the ID token payload has "nonce":"abd", the login fails with "Nonce
                // mismatch".
                nonce?.let { nonce ->
                    val idToken = tokenResponse.idToken ?: throw NonceException("No ID token in response")
                    val payload = Jwt.payload(idToken.raw) ?: throw NonceException("Error parsing payload in ID token")
                    val tokenNonce = payload.optStringOrNull("nonce") ?: throw NonceException("No nonce in ID token")
                    if (tokenNonce != nonce) {
                        throw NonceException("Nonce mismatch")
                    }
                }
                cont.resume(tokenResponse)
            } catch (error: Throwable) {
                cont.resumeWithException(error)
            }
        }
    }

    // Suspends until handleRedirect resumes the stored continuation, then returns the
    // AccessTokenResponse typed as Any.
    suspend fun login(context: Context): Any {
        // Step 1: Make a PKCE URL for authorization.
        return suspendCancellableCoroutine<Any> { cont ->
            continuation = cont
            startPKCEAuthorizationFlow(context)
        }
    }

    // Uses neither the continuation nor the nonce, so it does not depend on a login having run.
    suspend fun refresh(token: OAuth2Token<OAuth2TokenType.Refresh>): RefreshTokenResponse {
        return startRefreshSession(token)
    }
}
