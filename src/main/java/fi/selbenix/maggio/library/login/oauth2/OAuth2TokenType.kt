/*
 * Marker types that tag OAuth2Token values by kind: ID, access or refresh.
 */
package fi.selbenix.maggio.library.login.oauth2

sealed class OAuth2TokenType {
    data object ID : OAuth2TokenType()
    data object Access : OAuth2TokenType()
    data object Refresh : OAuth2TokenType()
}
