/*
 * Holds a verifier and its challenge, derived once from the value at construction.
 */
package fi.selbenix.maggio.library.login.oauth2

internal data class CodeVerifier(val value: String = generateCodeVerifier()) {
    val challenge: String = generateCodeChallenge(value)
}
