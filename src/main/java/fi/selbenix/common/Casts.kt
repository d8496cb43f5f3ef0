package fi.selbenix.common

import kotlinx.serialization.json.JsonObject

inline fun <reified T> Any.safeUncheckedCast(): T? = this as? T

/**
 * Unchecked: a wrong type does not fail here but later, where the value is used as T.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.unsafeCast(): T = this as T

fun JsonObject.has(key: String): Boolean = containsKey(key)
