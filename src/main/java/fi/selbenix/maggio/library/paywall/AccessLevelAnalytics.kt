/*
 * Publishes the user's token and an access level as external analytics attributes. This happens
 * once on construction and again whenever the entitlements provider's token observable emits. The
 * access level depends only on whether a paywall was supplied, not on the token.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel

public class AccessLevelAnalytics(
    private val entitlementsProvider: EntitlementsProvider,
    private val paywall: NewsPaywall?,
) {
    init {
        updateAccessLevelAnalytics()

        entitlementsProvider.jwtObservable.subscribeBy { updateAccessLevelAnalytics() }
            .ignoreDisposable()
    }

    private fun updateAccessLevelAnalytics() {
        val jwt = entitlementsProvider.jwt
        if (jwt != null) {
            LibraryAnalytics.addExternalAttributes(mapOf("UserToken" to jwt))
        } else {
            LibraryAnalytics.removeExternalAttribute("UserToken")
        }

        val level = accessLevel()
        LibraryAnalytics.addExternalAttributes(mapOf("AccessLevel" to level.analyticsValue))
    }

    public fun accessLevel(): NewsEventAccessLevel = if (paywall != null) {
        NewsEventAccessLevel.METERED_ACCESS
    } else {
        NewsEventAccessLevel.NO_ACCESS
    }
}
