/*
 * A process-wide map for passing an object by key. consume removes the entry, so each value is
 * read once.
 */
package fi.selbenix.maggio.library.util


object TemporaryObjectHolder {
    private val objects = mutableMapOf<String, Any>()

    fun save(key: String, value: Any?) {
        // Saving null leaves any existing entry for the key untouched.
        if (value != null) {
            objects[key] = value
        }
    }

    fun <T> consume(key: String): T? {
        @Suppress("UNCHECKED_CAST")
        return objects.remove(key) as T?
    }
}
