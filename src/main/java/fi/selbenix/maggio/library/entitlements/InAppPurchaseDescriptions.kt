/*
 * Holds the user's Play purchases and subscriptions and converts them to and from JSON with Gson.
 * Each conversion logs its failure and returns null instead of throwing.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * The user's Play purchases, sent to the entitlements endpoint as JSON.
 */
data class InAppPurchaseDescriptions(
	@SerializedName("purchases") val purchases: List<InAppBillingPurchase>,
	@SerializedName("subscriptions") val subscriptions: List<InAppBillingPurchase>,
) {
	/**
	 * True only when both lists are empty.
	 */
	fun isEmpty(): Boolean = purchases.isEmpty() && subscriptions.isEmpty()

	fun jsonRepresentation(): String? = try {
		Gson().toJson(this)
	} catch (e: Exception) {
		Log.warn(e)
		null
	}

	companion object {
		fun fromJson(json: String): InAppPurchaseDescriptions? = try {
			Gson().fromJson(json, InAppPurchaseDescriptions::class.java)
		} catch (e: Exception) {
			Log.warn(e)
			null
		}
	}
}
