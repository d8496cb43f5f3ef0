/*
 * Suspends until the login manager returns the access token, which may be null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager

internal suspend fun fetchAccessToken(loginManager: OAuth2LoginManager): String? =
    loginManager.accessToken()
