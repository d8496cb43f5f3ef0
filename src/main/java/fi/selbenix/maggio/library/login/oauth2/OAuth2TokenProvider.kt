/*
 * Adapts OAuth2LoginManager to the TokenProvider interface, choosing the ID or access token
 * according to the configured EditionsDownloadToken. token hands its result to the completion
 * callback from a coroutine launched on the main scope, while hasToken answers synchronously. Both
 * turn an Exception from the login manager into a logged warning and a null or false result.
 */
package fi.selbenix.maggio.library.login.oauth2

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.io.model.OAuth2Config

class OAuth2TokenProvider(
    private val editionsDownloadToken: OAuth2Config.EditionsDownloadToken,
    private val loginManager: OAuth2LoginManager,
) : TokenProvider {

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (token: String?) -> Unit,
    ) {
        // The reason and trigger arguments play no part in which token is fetched.
        Scopes.main.launchWithOuterScope {
            try {
                val token: String? = when (editionsDownloadToken) {
                    OAuth2Config.EditionsDownloadToken.ID -> loginManager.idToken()
                    OAuth2Config.EditionsDownloadToken.ACCESS -> loginManager.accessToken()
                }
                completion(token)
            } catch (e: Exception) {
                Log.warn("Error fetching $editionsDownloadToken: $e")
                completion(null)
            }
        }
    }

    override val hasToken: Boolean
        get() {
            // A failing check reads as having no token instead of propagating to the caller.
            return try {
                when (editionsDownloadToken) {
                    OAuth2Config.EditionsDownloadToken.ID -> loginManager.hasIDToken()
                    OAuth2Config.EditionsDownloadToken.ACCESS -> loginManager.hasAccessToken()
                }
            } catch (e: Exception) {
                Log.warn("Error checking existence of $editionsDownloadToken: $e")
                false
            }
        }
}
