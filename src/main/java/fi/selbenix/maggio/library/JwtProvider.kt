/*
 * Supplies the current JWT from the entitlements provider on each call, or null when there is no
 * provider.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

internal class JwtProvider(private val entitlementsProvider: EntitlementsProvider?) :
    () -> String? {
    override fun invoke(): String? = entitlementsProvider?.jwt
}
