/*
 * Gson model of a token refresh response that maps snake_case JSON keys to typed tokens; each
 * field is nullable, so any key may be absent.
 */
package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.annotations.SerializedName

data class RefreshTokenResponse(
    @SerializedName("access_token")
    val accessToken: OAuth2Token<OAuth2TokenType.Access>?,
    @SerializedName("expires_in")
    val expiresIn: Int?,
    @SerializedName("id_token")
    val idToken: OAuth2Token<OAuth2TokenType.ID>?,
    @SerializedName("refresh_token")
    val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
)
