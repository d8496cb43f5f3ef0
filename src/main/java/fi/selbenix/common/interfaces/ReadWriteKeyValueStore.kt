/*
 * A string key-value store; values may be set with a maximum age.
 */
package fi.selbenix.common.interfaces

interface ReadWriteKeyValueStore {
    fun get(key: String): String?

    fun set(key: String, value: String)

    fun set(key: String, value: String?, maxAgeSeconds: Double)
}
