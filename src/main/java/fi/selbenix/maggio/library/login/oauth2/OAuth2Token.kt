/*
 * Holds a raw token string, with Kind marking the token type.
 */
package fi.selbenix.maggio.library.login.oauth2

data class OAuth2Token<Kind>(
    var raw: String,
)
