/*
 * Keeps one token per preferences instance under a single fixed key, so each write replaces the
 * last and delete clears it.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.SharedPreferences

class OAuth2EncryptedAccess<Kind>(private val prefs: SharedPreferences) {
	fun delete() {
		prefs.edit().remove(TOKEN_KEY).apply()
	}

	fun read(): OAuth2Token<Kind>? {
		// A missing key returns null rather than an empty token.
		val raw = prefs.getString(TOKEN_KEY, null) ?: return null
		return OAuth2Token<Kind>(raw = raw)
	}

	fun write(token: OAuth2Token<Kind>) {
		prefs.edit().putString(TOKEN_KEY, token.raw).apply()
	}

	private companion object {
		private const val TOKEN_KEY = "token"
	}
}
