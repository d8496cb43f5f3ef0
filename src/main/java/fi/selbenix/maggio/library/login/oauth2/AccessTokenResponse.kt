/*
 * Maps a token endpoint's JSON reply onto typed tokens via Gson field names; the ID and refresh
 * tokens may be absent, so they are nullable.
 */
package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.annotations.SerializedName

data class AccessTokenResponse(
	@SerializedName("access_token") val accessToken: OAuth2Token<OAuth2TokenType.Access>,
	@SerializedName("expires_in") val expiresIn: Int,
	@SerializedName("id_token") val idToken: OAuth2Token<OAuth2TokenType.ID>?,
	@SerializedName("refresh_token") val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?
)
