/*
 * Finds a value by key, ignoring letter case; the first match wins.
 */
package fi.selbenix.common.utils

fun <V> Map<String, V>.getCaseInsensitive(key: String): V? =
    entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
