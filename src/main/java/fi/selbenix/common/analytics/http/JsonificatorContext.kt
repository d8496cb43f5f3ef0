package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache

/**
 * Wraps a Map whose keys may contain dots, and makes sure values are wrapped
 * before they are passed to Mustache.
 */
class JsonificatorContext(private val sourceContext: Map<String, Any>) : HashMap<String, Any>() {
    /**
     * The raw key is tried first, so a key that itself contains dots wins over a nested path;
     * otherwise "a.b" means sourceContext["a"]["b"], and every part but the last must be a Map.
     */
    override fun containsKey(key: String): Boolean {
        // Do a quick lookup with the raw key
        if (sourceContext.containsKey(key)) {
            return true
        }

        val keys = key.split(".")
        var currentMap = sourceContext

        for (part in keys) {
            if (!currentMap.containsKey(part)) {
                return false
            }

            if (part != keys.last()) {
                val nestedValue = currentMap[part]
                if (nestedValue is Map<*, *>) {
                    currentMap = nestedValue as Map<String, Any>
                } else {
                    return false
                }
            }
        }

        return true
    }

    override fun get(key: String): Any? {
        // Do a quick lookup with the raw key
        val quickValue = sourceContext[key]
        // A null raw value falls through to the dotted-path lookup.
        if (quickValue != null) {
            return wrapValue(quickValue)
        }

        val keys = key.split(".")
        var result: Any? = null
        var tempMap: Map<String, Any>? = sourceContext

        for (part in keys) {
            result = tempMap?.get(part)

            if (result is Map<*, *>) {
                tempMap = result as Map<String, Any>
            } else {
                tempMap = null
            }
        }

        return wrapValue(result)
    }

    /**
     * These delegate to the source map; this HashMap itself stays empty.
     */
    override val size: Int = sourceContext.size

    override fun containsValue(value: Any): Boolean = sourceContext.containsValue(value)

    override fun isEmpty(): Boolean = sourceContext.isEmpty()

    /**
     * Wrap a key value before passing
     * it to the Mustache template.
     * @param value: Any?
     * @return The value wrapped as either a Mustache.Lambda, AnalyticsJsonWrapper,
     * AnalyticsJsonWrapperArray or the original value.
     */
    private fun wrapValue(value: Any?): Any? {
        if (value == null) return null
        // Lambdas and Booleans pass through unwrapped, and any Iterable becomes an array wrapper.
        if (value is Mustache.Lambda) return value
        if (value is Boolean) return value
        if (value is Iterable<*>) return AnalyticsJsonWrapperArray(value)
        return AnalyticsJsonWrapper(value)
    }
}
