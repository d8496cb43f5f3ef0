/*
 * Builds a BookmarksProvider from the user profile's bookmarks configuration and publishes it in
 * the AsyncProvider's bookmarksProvider slot. An empty Optional is published when there is no
 * token refresher, no profile or configuration, or an unparsable URL. On success the provider is
 * also handed to the Maggio instance if one is configured, then a first refresh updates the cached
 * list from the server.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.Context

import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.editions.internal.service.injectBookmarksGateway
import fi.selbenix.maggio.reader.Maggio

import java.net.MalformedURLException
import java.net.URL

object BookmarksSetup {

    @JvmStatic
    fun configureBookmarks(
        context: Context,
        provider: AsyncProvider,
        userProfile: UserProfile?,
        authorizationTokenRefresher: AuthorizationTokenRefresher?,
        appdataNetworking: AppdataNetworking,
    ) {
        if (null == authorizationTokenRefresher) {
            provider.bookmarksProvider.update(Optional.empty())
            return
        }

        val bookmarksConfiguration = userProfile?.appConfig?.bookmarksConfiguration
        if (userProfile == null || bookmarksConfiguration == null) {
            provider.bookmarksProvider.update(Optional.empty())
            return
        }
        // A malformed URL is printed and turned into null, which the next check publishes as no
        // provider.
        val url = try {
            URL(bookmarksConfiguration.url)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            null
        }
        if (url == null) {
            provider.bookmarksProvider.update(Optional.empty())
            return
        }
        val bookmarksProvider = BookmarksProvider(
            url,
            appdataNetworking,
            AndroidVersionUtils.legacyPreferences(context),
            userProfile,
            authorizationTokenRefresher
        )
        provider.bookmarksProvider.update(Optional(bookmarksProvider))
        // Injection only happens when Maggio is already configured; otherwise the provider is
        // reachable only through AsyncProvider.
        if (Maggio.isInstanceConfigured()) {
            injectBookmarksGateway(Maggio.getInstance(), bookmarksProvider)
        }

        // The provider already holds the persisted list from its constructor; refresh replaces it
        // with the server's when the request succeeds.
        bookmarksProvider.refresh()
    }
}
