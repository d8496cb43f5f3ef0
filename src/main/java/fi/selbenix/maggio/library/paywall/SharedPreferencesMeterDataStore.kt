/*
 * Saves meter maps in the legacy shared preferences as JSON strings keyed by the caller's key and
 * reads them back. Only Long, Int and string-array values make the round trip, and a null map
 * deletes the stored entry.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils

import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesMeterDataStore(context: Context) : MeterDataStore {

    private val prefs: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    override fun get(key: String): Map<String, Any>? {
        return prefs.getString(key, null)?.let { json ->
            val obj = JSONObject(json)
            val out = LinkedHashMap<String, Any>()
            // org.json parses numbers into the smallest type that fits, so a Long written as 5L is
            // read back as an Int 5.
            obj.keys().forEach { key ->
                when (val fieldValue = obj.get(key)) {
                    is Long -> out[key] = fieldValue
                    is Int -> out[key] = fieldValue
                    is JSONArray -> {
                        val arr = ArrayList<String>()
                        for (i in 0 until fieldValue.length()) {
                            // Every element must be a string, otherwise the cast throws and the
                            // whole read fails.
                            arr.add(fieldValue.get(i) as String)
                        }
                        // The list is returned as an Array, so it matches the Array<*> branch in
                        // set.
                        out[key] = arr.toTypedArray()
                    }
                    else -> Log.warn("Unknown type for value: $fieldValue")
                }
            }
            out
        }
    }

    override fun set(key: String, map: Map<String, Any>?) {
        if (map == null) {
            // On Android, putString with null removes the key, so a later get returns null.
            prefs.edit()
                .putString(key, null)
                .apply()
            return
        }
        val json = JSONObject()
        // The when has no else branch, so values of any other type are silently left out of the
        // JSON.
        map.keys.forEach { key ->
            when (val fieldValue = map[key]) {
                is Long -> json.put(key, fieldValue)
                is Int -> json.put(key, fieldValue)
                is Array<*> -> json.put(key, JSONArray().apply { fieldValue.forEach { put(it) } })
            }
        }
        prefs.edit()
            .putString(key, json.toString())
            .apply()
    }
}
