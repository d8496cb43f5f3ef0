/*
 * Holds a sign-in check as a lambda that runs again on each isSignedIn call, so it reflects the
 * current login state.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.login.LoginStateProvider

data class UserIsSignedInProvider(private val call: () -> Boolean) {

    companion object {
        fun make(provider: LoginStateProvider?): UserIsSignedInProvider =
            UserIsSignedInProvider(
                call = { provider?.isUserLoggedIn() ?: false }
            )
    }

    fun isSignedIn(): Boolean =
        call()
}
