package fi.selbenix.maggio.library.paywall

/**
 * Persists the meter's state as maps of Long, Int and string-array values; a null map clears the
 * key.
 */
interface MeterDataStore {
    /**
     * Null when nothing is stored under the key, or after it was cleared.
     */
    fun get(key: String): Map<String, Any>?

    fun set(key: String, map: Map<String, Any>?)
}
