package fi.selbenix.maggio.library.login.oauth2

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

private const val BASE64_URL_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

/** A PKCE code verifier (RFC 7636): 32 random bytes, base64url without padding. */
internal fun generateCodeVerifier(): String {
    // 32 bytes encode to 43 characters, the shortest verifier length that RFC 7636 allows.
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return Base64.encodeToString(bytes, BASE64_URL_FLAGS)
}

/** The S256 challenge of a verifier: base64url of its SHA-256. */
internal fun generateCodeChallenge(verifier: String): String {
    // ASCII is enough: a base64url verifier has only ASCII characters, so each character is one
    // byte.
    val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
    return Base64.encodeToString(digest, BASE64_URL_FLAGS)
}
