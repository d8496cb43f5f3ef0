package fi.selbenix.maggio.library.n3k

/**
 * Names that expressions resolve. An unknown name gives null rather than an error.
 */
interface EvaluationNamespace {
    operator fun get(name: String): Any?

    /**
     * Resolves a path such as ["self", "article", "title"] through nested namespaces and maps.
     */
    fun value(key: List<String>): Any? {
        var current: Any? = this
        for (component in key) {
            current = current?.asNamespace()?.get(component) ?: return null
        }
        return current
    }

    fun value(reference: String): Any? = value(reference.split("."))
}

/**
 * A namespace whose names can be set, and copied so that the copy's changes stay its own.
 */
interface EvaluationNamespaceWritable : EvaluationNamespace {
    operator fun set(name: String, value: Any?)

    fun copy(): EvaluationNamespaceWritable
}

/**
 * Namespaces are themselves, maps become map namespaces; anything else has no names.
 */
@Suppress("UNCHECKED_CAST")
internal fun Any.asNamespace(): EvaluationNamespace? = when (this) {
    is EvaluationNamespace -> this
    is Map<*, *> -> MapNamespace(this as Map<String, Any?>)
    else -> null
}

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
