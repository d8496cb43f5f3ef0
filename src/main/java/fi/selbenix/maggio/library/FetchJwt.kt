/*
 * Returns the provider's JWT, or null when no provider is given.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

internal suspend fun fetchJwt(entitlementsProvider: EntitlementsProvider?): String? =
    entitlementsProvider?.jwt
