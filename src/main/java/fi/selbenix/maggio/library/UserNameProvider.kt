/*
 * On each call, supplies the login manager's current user name, which may be null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager

internal class UserNameProvider(private val loginManager: OAuth2LoginManager) : () -> String? {
    override fun invoke(): String? = loginManager.getUserName()
}
