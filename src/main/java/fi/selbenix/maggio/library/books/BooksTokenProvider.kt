/*
 * Supplies the entitlements JWT to TokenProvider callers. Depending on the request reason, it
 * first runs a login, refresh or purchase flow on the current activity scope, then hands back
 * whatever token is available. Without an activity scope it answers at once with the current
 * token.
 */
package fi.selbenix.maggio.library.books

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.ui.NavigationCoordinator

internal class BooksTokenProvider(
    private val entitlementsProvider: EntitlementsProvider?,
) : TokenProvider {
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    /**
     * False both when there is no entitlements provider and when it holds no jwt.
     */
    override val hasToken: Boolean
        get() = entitlementsProvider?.jwt != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        // With no activity to show UI in, the caller still gets an answer, which may be null.
        val activityScope = Provider.activityScope.value ?: run {
            completion(entitlementsProvider?.jwt)
            return
        }

        when (reason) {
            is TokenProvider.RequestReason.NoToken -> {
                // An existing token is returned directly without showing login.
                if (hasToken) {
                    completion(entitlementsProvider?.jwt)
                    return
                }
                activityScope.launchWithOuterScope {
                    // The token is read again after showLogin returns, so it reflects the login.
                    // With no coordinator, the current token, possibly null, is passed on.
                    navigationCoordinator?.showLogin(activityScope)
                    completion(entitlementsProvider?.jwt)
                }
            }
            is TokenProvider.RequestReason.NoAccess -> {
                activityScope.launchWithOuterScope {
                    // Unlike the other branches, completion gets the refreshed value instead of
                    // reading jwt again.
                    val jwt = entitlementsProvider?.forceRefreshEntitlements()
                    completion(jwt)
                }
            }
            is TokenProvider.RequestReason.NoEntitlements -> {
                activityScope.launchWithOuterScope {
                    navigationCoordinator?.showPurchase(activityScope)
                    completion(entitlementsProvider?.jwt)
                }
            }
        }
    }
}
