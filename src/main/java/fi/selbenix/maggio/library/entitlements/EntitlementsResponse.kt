/*
 * Gson model of the entitlements reply: a token and analytics data, both optional.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.annotations.SerializedName

data class EntitlementsResponse(
	@SerializedName("token") val token: String?,
	@SerializedName("analytics_data") val analyticsData: Map<*, *>?,
)
