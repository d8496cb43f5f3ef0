/*
 * Mirrors login state changes into the analytics signed-in flag.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.LoginStateProvider

class LoginStateAnalyticsListener : LoginStateProvider.Listener {
    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        // LOGGED_IN and ENTITLEMENTS_CHANGED set the flag to true, and LOGGED_OUT sets it to
        // false. Any other state leaves the flag as it was.
        when (status) {
            LoginStateProvider.LoginState.LOGGED_IN,
            LoginStateProvider.LoginState.ENTITLEMENTS_CHANGED,
            -> LibraryAnalytics.setSignedIn(true)

            LoginStateProvider.LoginState.LOGGED_OUT -> LibraryAnalytics.setSignedIn(false)

            else -> Unit
        }
    }
}
