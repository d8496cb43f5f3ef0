package fi.selbenix.maggio.library.n3k

/**
 * Nested MutableMapNamespace values are copied so edits to the result don't reach them; other
 * values stay shared.
 */
internal fun Map<String, Any?>.copyMutableMap(): MutableMap<String, Any?> {
    return mapValues { (_, value) ->
        if (value is MutableMapNamespace) {
            value.copy()
        } else {
            value
        }
    }.toMutableMap()
}

/**
 * Turns path keys into nested maps, e.g. ["a","b"] to 1 gives {a={b=1}}.
 */
internal fun makeNamespaceMapWithStringListToAny(source: Map<List<String>, Any?>): Map<String, Any?> {
    // Stores the value under the nested path given by the key components, creating intermediate maps as needed.
    fun insertInto(map: MutableMap<String, Any?>, key: List<String>, value: Any?) {
        // An empty path stores nothing.
        val componentKey = key.firstOrNull() ?: return
        val remainingComponents = key.drop(1)
        if (remainingComponents.isEmpty()) {
            map[componentKey] = value
        } else {
            @Suppress("UNCHECKED_CAST")
            val nestedMapValue = map[componentKey] as? MutableMap<String, Any?>
            if (nestedMapValue != null) {
                insertInto(nestedMapValue, remainingComponents, value)
            } else {
                val nestedMap = mutableMapOf<String, Any?>()
                insertInto(nestedMap, remainingComponents, value)
                map[componentKey] = nestedMap
            }
        }
    }
    val namespaceMap = mutableMapOf<String, Any?>()
    for ((key, value) in source) {
        insertInto(namespaceMap, key, value)
    }
    return namespaceMap
}
