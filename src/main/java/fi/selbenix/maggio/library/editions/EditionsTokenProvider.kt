/*
 * Hands the editions library the JWT from the optional entitlements provider as its access token.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

class EditionsTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
    /**
     * True only when the provider exists and currently holds a JWT.
     */
    override val hasToken: Boolean
        get() = entitlementsProvider?.jwt != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (token: String?) -> Unit,
    ) {
        // Only NoToken receives the JWT. NoAccess and NoEntitlements get null. The when is an
        // expression, so it must cover every RequestReason.
        return when (reason) {
            is TokenProvider.RequestReason.NoToken -> completion(entitlementsProvider?.jwt)
            is TokenProvider.RequestReason.NoAccess -> completion(null)
            is TokenProvider.RequestReason.NoEntitlements -> completion(null)
        }
    }
}
