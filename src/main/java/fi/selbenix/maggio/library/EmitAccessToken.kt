/*
 * Suspends to get the current access token from the login manager, then emits it into the shared
 * flow, even when it is null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun emitAccessToken(
    tokenFlow: MutableSharedFlow<String?>,
    loginManager: OAuth2LoginManager,
) = tokenFlow.emit(loginManager.accessToken())
