/*
 * Handles view intents that come back to the app after an external login, stores the received
 * token and refreshes entitlements. checkLoginIntent is the entry point. A pending OAuth2 session
 * taken from TemporaryObjectHolder has priority and is completed asynchronously. Otherwise, if an
 * entitlements provider exists, the URI's token query parameter is processed by handleOauth. Both
 * paths report completion through onEntitlementsProcessedCallback with true.
 */
package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import android.net.Uri
import fi.selbenix.common.Scopes
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginSession
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.util.TemporaryObjectHolder

@Suppress("unused")
public class ExternalUrlLoginHandler(
    private val userProfile: UserProfile,
    private val onEntitlementsProcessedCallback: (Boolean) -> Unit
) {

    private val logOutInteractor = LogOutInteractor()

    /**
     * Returns false with no side effects when the URI has no token parameter.
     */
    private fun handleOauth(uri: Uri): Boolean {
        fun logOauthAnalyticsEvent() {
            // Consuming the stored session type removes it, so each stored value leads to at most
            // one analytics event. A missing value falls through to the else branch.
            when (TemporaryObjectHolder.consume("OauthSessionType") as OauthSessionType?) {
                OauthSessionType.LOGIN -> LibraryAnalytics.write(Event.create("OAuth: login flow complete"))
                OauthSessionType.REGISTRATION -> LibraryAnalytics.write(
                    Event.create("OAuth: registration flow " +
                        "complete"))

                else -> Unit
            }
        }

        val token = uri.getQueryParameter("token")
        return if (token != null) {
            // The current session is logged out before the new token and display name are stored.
            logOutInteractor.logOut(false)
            uri.getQueryParameter("displayname")?.let { displayName: String ->
                userProfile.userName = displayName
            }

            // The token goes to the token gateway when Provider.async offers one, and into the
            // user profile otherwise.
            val tokenGateway = getTokenGateway()
            if (tokenGateway != null) {
                tokenGateway.token = token
            } else {
                userProfile.setTokenAuthorization(token)
            }

            logOauthAnalyticsEvent()
            refreshEntitlements()
            true

        } else {
            false
        }
    }

    private fun handleOauth2(session: OAuth2LoginSession, uri: Uri): Boolean {
        // The method returns true at once. The redirect handling and the callback run later,
        // inside the launched coroutine.
        Scopes.main.launchWithOuterScope {
            session.handleRedirect(uri)
            onEntitlementsProcessedCallback(true)
        }
        return true
    }

    private fun refreshEntitlements() {
        // With no entitlements provider available, nothing is refreshed and the callback is not
        // invoked.
        getEntitlementsProvider()?.run {
            refreshEntitlementsIgnoringExpiry()
            onEntitlementsProcessedCallback(true)
        }
    }

    private fun getEntitlementsProvider(): EntitlementsProvider? {
        return Provider.async?.entitlementsProvider?.get()
    }

    private fun getTokenGateway(): TokenGateway? {
        return Provider.async?.tokenGateway?.get()
    }

    public fun checkLoginIntent(intent: Intent): Boolean {
        return if (Intent.ACTION_VIEW == intent.action) {
            intent.data?.run {
                // The session is consumed here, so a later intent will not find it again.
                val session =
                    TemporaryObjectHolder.consume("Oauth2SessionType") as OAuth2LoginSession?
                if (session != null) {
                    handleOauth2(session, this)
                } else if (getEntitlementsProvider() == null) {
                    false
                } else {
                    handleOauth(this)
                }

            } ?: false
        } else {
            false
        }
    }
}
