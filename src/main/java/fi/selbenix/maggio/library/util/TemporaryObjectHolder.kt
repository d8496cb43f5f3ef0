package fi.selbenix.maggio.library.util

import fi.selbenix.common.safeUncheckedCast

object TemporaryObjectHolder {
    private val objects = mutableMapOf<String, Any>()

    fun save(key: String, value: Any?) {
        // Saving null leaves any earlier value for the key in place.
        if (value != null) {
            objects[key] = value
        }
    }

    fun <T> consume(key: String): T? {
        // Each value can be consumed only once. The cast is unchecked.
        return objects.remove(key)?.safeUncheckedCast<T>()
    }
}
