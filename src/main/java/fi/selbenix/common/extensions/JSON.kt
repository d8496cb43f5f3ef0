package fi.selbenix.common.extensions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Same as [JSONObject.optString], except that blank string values will be transformed to null
 * values.
 */
public fun JSONObject.optStringOrNull(key: String): String? {
    // optString returns an empty string for a missing key, so missing keys also come back as null
    // here.
    return optString(key).ifNotNullOrBlank()
}

/**
 * Returns the elements of [this] as a [List], casting each element to [T].
 */
public inline fun <reified T> JSONArray.toList(): List<T> {
    val list = mutableListOf<T>()
    (0 until length()).mapTo(list) { position -> get(position) as T }
    return list
}

/**
 * Returns the values of [this] as a [Map] keyed by their names, casting each value to [T].
 */
public inline fun <reified T> JSONObject.toMap(): Map<String, T> {
    val map = mutableMapOf<String, T>()
    for (key in keys()) {
        // opt returns the stored value without any conversion, so T must match the stored type.
        val value = opt(key)
        @Suppress("UNCHECKED_CAST") map[key] = value as T
    }
    return map
}
