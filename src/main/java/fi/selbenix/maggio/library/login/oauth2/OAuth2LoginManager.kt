/*
 * Keeps the app's OAuth2 tokens and hands them out, refreshing them when they are close to expiry.
 * login runs an interactive OAuth2LoginSession on the main scope. It stores the access token, plus
 * any ID and refresh tokens, in three separate encrypted stores, and keeps the access-token expiry
 * as epoch milliseconds in plain shared preferences. accessToken and idToken compare expiry
 * against a one-minute margin and call refresh, which trades the stored refresh token through a
 * new session. A successful login, logOut, and a refresh that changed a token each emit Unit on
 * credentialsDidChangeFlow.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import java.util.Date
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A wrapper around an OAuth2 authentication service.
 */
class OAuth2LoginManager internal constructor(
    context: Context,
    private val config: OAuth2Config,
    private val urlFactory: UrlAsyncFactory,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
) {
    /**
     * Created with no replay, so a collector that subscribes later does not see earlier changes.
     */
    private val credentialsDidChangeMutableFlow: MutableSharedFlow<Unit> = MutableSharedFlow()
    val credentialsDidChangeFlow: MutableSharedFlow<Unit> = credentialsDidChangeMutableFlow

    private val scheme: String = context.getString(R.string.m_login_url_scheme)
    /**
     * Holds only the access-token expiry, under "OAuth2LoginManager.ExpiresIn", as a string of
     * epoch milliseconds.
     */
    private val sharedPreferences = context.getSharedPreferences("oauth2", Context.MODE_PRIVATE)
    private val prefsForAccessToken = OAuth2EncryptedAccess<OAuth2TokenType.Access>(createEncryptedPrefs(context, "oauth2.access"))
    private val prefsForIDToken = OAuth2EncryptedAccess<OAuth2TokenType.ID>(createEncryptedPrefs(context, "oauth2.id"))
    private val prefsForRefreshToken = OAuth2EncryptedAccess<OAuth2TokenType.Refresh>(createEncryptedPrefs(context, "oauth2.refresh"))

    /**
     * Set while an interactive login is running and cleared after the session returns a token
     * response.
     */
    private var session: OAuth2LoginSession? = null

    /**
     * Remove the stored access, ID and refresh tokens.
     */
    private fun deleteData() {
        prefsForAccessToken.delete()
        prefsForIDToken.delete()
        prefsForRefreshToken.delete()
    }

    private fun getExpirationDate(): Date? =
        sharedPreferences
            .getString("OAuth2LoginManager.ExpiresIn", null)
            ?.let { Date(it.toLong()) }

    private fun hasRefreshToken() = prefsForRefreshToken.read() != null

    /**
     * Example: with expiresIn 3600 and now at 1_000_000 ms, the result is 4_600_000 ms.
     */
    private fun makeExpirationDate(expiresIn: Int): Date {
        val now = Date(System.currentTimeMillis())
        val expires = Date(now.time + expiresIn * 1000)
        return expires
    }

    private fun setExpirationDate(expirationDate: Date?) {
        sharedPreferences
            .edit()
            .putString("OAuth2LoginManager.ExpiresIn", expirationDate?.time?.toString())
            .apply()
    }

    /**
     * The current access token, or null if there is none.
     *
     * The tokens are refreshed first if the access token expires within a minute and a refresh token is available.
     */
    suspend fun accessToken(): String? {
        // With no stored access token this returns null without looking at expiry or refreshing.
        val accessToken = prefsForAccessToken.read() ?: return null
        val expirationDate = getExpirationDate()
        val now = Date(System.currentTimeMillis())
        // Example: an expiry 30_000 ms away, or already past (a negative difference), is under
        // 60_000 and triggers a refresh. With no stored expiry or no refresh token, the stored
        // token is returned as is.
        if (expirationDate != null && expirationDate.time - now.time < 60_000L && hasRefreshToken()) {
            refresh()
            // Read again because refresh may have written a new token. If refresh failed, it only
            // logs the error, so this returns the old token.
            return prefsForAccessToken.read()?.raw
        }
        return accessToken.raw
    }

    /**
     * Does not check expiry and never refreshes, so it can be called outside a coroutine.
     */
    fun getCurrentAccessToken(): String? {
        return prefsForAccessToken.read()?.raw
    }

    /**
     * Will extract a username from either the access token or the ID token (depending on the provided config).
     * Returns null if the token is missing or invalid.
     */
    fun getUserName(): String? {
        try {
            // usernameSource names which token to read and a path that walkObject follows through
            // that token's JWT payload.
            val usernameSource = config.usernameSource ?: return null
            val (tokenType, path) = usernameSource

            val tokenText = when (tokenType) {
                OAuth2Config.UsernameToken.ACCESS -> prefsForAccessToken.read()?.raw
                OAuth2Config.UsernameToken.ID -> prefsForIDToken.read()?.raw
            } ?: return null

            val json = Jwt.payload(tokenText) ?: return null

            val value = walkObject(json, path)
            // A value found at the path that is not a string, such as a number or an object,
            // yields null.
            return value as? String
        } catch (t: Throwable) {
            Log.error("Error getting username: $t")
            return null
        }
    }

    fun hasAccessToken(): Boolean {
        return prefsForAccessToken.read() != null
    }

    fun hasIDToken(): Boolean {
        return prefsForIDToken.read() != null
    }

    suspend fun idToken(): String? {
        val idToken = prefsForIDToken.read() ?: return null
        val json = Jwt.payload(idToken.raw) ?: return null
        // JWT exp is in seconds since the epoch. Example: 1_700_000_000 becomes 1_700_000_000_000
        // ms. A missing or zero exp makes the next line return null.
        val exp = json.optLong("exp", 0L)
        val expirationDate = if (exp > 0L) Date(exp * 1000L) else null ?: return null
        val now = Date()
        // Refresh when the token expires within a minute.
        if (expirationDate.time - now.time < 60_000L && hasRefreshToken()) {
            refresh()
            return prefsForIDToken.read()?.raw
        }
        return idToken.raw
    }

    /**
     * Forget the current state, basically just delete the stored tokens.
     */
    fun logOut() {
        // The stored expiry is left in place, but accessToken returns null before reading it when
        // no access token exists.
        deleteData()
        // The emit is launched on the main scope because logOut itself does not suspend.
        Scopes.main.launchWithOuterScope {
            credentialsDidChangeMutableFlow.emit(Unit)
        }
    }

    /**
     * Returns the launched job. The caller gets control back before the login finishes.
     */
    fun login(context: Context) = Scopes.main.launchWithOuterScope {
        try {
            val session = OAuth2LoginSession(config, scheme, urlFactory, privacyPolicyConsent).also { this@OAuth2LoginManager.session = it }
            TemporaryObjectHolder.save("Oauth2SessionType", session)
            // If the session returns another type, the cast throws, and the catch below clears all
            // tokens.
            val tokenResponse = session.login(context) as AccessTokenResponse
            this@OAuth2LoginManager.session = null
            prefsForAccessToken.write(tokenResponse.accessToken)
            // An ID or refresh token missing from the response leaves any previously stored token
            // of that kind untouched.
            tokenResponse.idToken?.let {
                prefsForIDToken.write(it)
            }
            tokenResponse.refreshToken?.let {
                prefsForRefreshToken.write(it)
            }
            tokenResponse.expiresIn.also { expiresIn ->
                val expires = makeExpirationDate(expiresIn)
                setExpirationDate(expires)
            }

            Log.info("Logged in successfully")
            credentialsDidChangeMutableFlow.emit(Unit)
        } catch (t: Throwable) {
            Log.error("Error logging in: $t")
            deleteData()
        }
    }

    suspend fun refresh() {
        // accessToken and idToken call this only after hasRefreshToken, so they never reach this
        // throw.
        val refreshToken = prefsForRefreshToken.read() ?: throw IllegalStateException("No refresh token")
        // Errors inside are logged and not rethrown. Tokens written before the failure stay
        // written.
        try {
            val session = OAuth2LoginSession(config, scheme, urlFactory, privacyPolicyConsent)
            val response = session.refresh(refreshToken)

            var didChange = false

            // Each token is rewritten only when its raw text differs. didChange lets the event
            // fire only on a real change.
            response.accessToken?.also {
                val cur = prefsForAccessToken.read()
                if (cur?.raw != it.raw) {
                    prefsForAccessToken.write(it)
                    didChange = true
                }
            }
            response.idToken?.also {
                val cur = prefsForIDToken.read()
                if (cur?.raw != it.raw) {
                    prefsForIDToken.write(it)
                    didChange = true
                }
            }
            response.refreshToken?.also {
                val cur = prefsForRefreshToken.read()
                if (cur?.raw != it.raw) {
                    prefsForRefreshToken.write(it)
                    didChange = true
                }
            }
            // The expiry is reset whenever the response carries expiresIn, even if no token text
            // changed.
            response.expiresIn?.also { expiresIn ->
                val expires = makeExpirationDate(expiresIn)
                setExpirationDate(expires)
            }

            if (didChange) {
                credentialsDidChangeMutableFlow.emit(Unit)
            }
        } catch (t: Throwable) {
            Log.error("Error refreshing OAuth2 tokens: $t")
        }
    }
}
