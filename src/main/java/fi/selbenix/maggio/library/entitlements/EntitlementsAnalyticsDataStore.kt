/*
 * Keeps one entitlement analytics map in private SharedPreferences as Gson JSON, stored under a
 * single key. setAnalyticsData writes the map, or removes the key when given null.
 * getAnalyticsData reads it back and gives null when the key is absent or the JSON fails to parse.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply

private typealias AnalyticsData = Map<*, *>

class EntitlementsAnalyticsDataStore(
	context: Context,
	private val gson: Gson,
) {

	private val prefs = context.getSharedPreferences("entitlements_analytics_data", Context.MODE_PRIVATE)

	// The wrapper gives Gson a concrete class, so the stored JSON is an object whose data field
	// holds the map.
	data class SerializedAnalyticsData(val data: AnalyticsData)

	fun getAnalyticsData(): AnalyticsData? {
		return prefs.getString("analytics_data", null)?.let {
			try {
				// Gson rebuilds an untyped map here, so JSON numbers come back as Double.
				gson.fromJson(it, SerializedAnalyticsData::class.java)
			} catch (e: Throwable) {
				Log.warn(e)
				null
			}
		}?.data
	}

	fun setAnalyticsData(analyticsData: AnalyticsData?) {
		if (analyticsData != null) {
			val serialized = try {
				gson.toJson(SerializedAnalyticsData(analyticsData))
			} catch (e: Throwable) {
				Log.warn(e)
				null
			} ?: return
			prefs.editAndApply { putString("analytics_data", serialized) }
		} else {
			prefs.editAndApply { remove("analytics_data") }
		}
	}

}
