/*
 * Tracks whether a user is logged in by mirroring the latest token from a shared flow, and tells
 * registered listeners when that state changes. The init block starts collecting the flow on the
 * main scope, so each emitted token goes through checkUpdatedToken, which compares it with the
 * stored token, replaces the stored token and notifies listeners from inside that collector.
 * isUserLoggedIn reads only the stored token, while currentToken and getUserName just call the
 * supplied lambdas.
 */
package fi.selbenix.maggio.library.login

import fi.selbenix.common.Scopes
import fi.selbenix.maggio.library.entitlements.Jwt
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Provides information about the current user's logged-in state
 *
 * Reports on changes to the logged-in state
 */
public class LoginStateProvider(
    private var currentStoredToken: String?,
    private val tokenFlow: SharedFlow<String?>,
    private val tokenProvider: suspend () -> String?,
    private val userNameProvider: () -> String?
) {
    /**
     * Held in a set, so adding the same listener twice still gets it only one notification per
     * change.
     */
    private val loginStateListeners: MutableSet<Listener> = mutableSetOf()

    public fun addLoginStateListener(listener: Listener) {
        loginStateListeners.add(listener)
    }

    public interface Listener {
        public fun onUserLoggedInStatusChanged(loginState: LoginState)
    }

    public enum class LoginState {
        LOGGED_IN,
        LOGGED_OUT,
        ENTITLEMENTS_CHANGED,
    }

    init {
        tokenFlow.onEach { checkUpdatedToken(it) }.launchIn(Scopes.main)
    }

    /**
     * A null to non-null change gives LOGGED_IN, and non-null to null gives LOGGED_OUT. When both
     * tokens are non-null, the new token is stored and ENTITLEMENTS_CHANGED fires only if the
     * decoded entitlements differ. When both are null, nothing happens.
     */
    private fun checkUpdatedToken(newToken: String?) {
        val storedToken = currentStoredToken
        if (newToken == null && storedToken != null) {
            currentStoredToken = null
            notifyListeners(LoginState.LOGGED_OUT)
        } else if (newToken != null && storedToken == null) {
            currentStoredToken = newToken
            notifyListeners(LoginState.LOGGED_IN)
        } else if (newToken != null && storedToken != null) {
            val newJwt = Jwt(newToken)
            val oldJwt = Jwt(storedToken)
            currentStoredToken = newToken

            // For example, a refreshed token carrying the same entitlements silently replaces the
            // stored one, and no listener is called.
            if (newJwt.entitlements != oldJwt.entitlements) {
                notifyListeners(LoginState.ENTITLEMENTS_CHANGED)
            }
        }
    }

    public fun removeLoginStateListener(listener: Listener) {
        loginStateListeners.remove(listener)
    }

    private fun notifyListeners(changedState: LoginState) {
        loginStateListeners.forEach { it.onUserLoggedInStatusChanged(changedState) }
    }

    public suspend fun currentToken(): String? = tokenProvider()

    public fun isUserLoggedIn(): Boolean = currentStoredToken != null
    public fun getUserName(): String? = userNameProvider()
}
