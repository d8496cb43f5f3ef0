/*
 * Supplies expression functions with the current locale and sign-in state, read afresh on each
 * access rather than captured at construction.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.util.LocaleContextHolder

import java.util.Locale

data class LiveFunctionEnvironment(
    val userIsSignedInProvider: UserIsSignedInProvider,
) : FunctionEnvironment {
    override val locale: Locale get() {
        return LocaleContextHolder.INSTANCE.localeContext.locale
    }

    override fun isSignedIn(): Boolean {
        return userIsSignedInProvider.isSignedIn()
    }
}
