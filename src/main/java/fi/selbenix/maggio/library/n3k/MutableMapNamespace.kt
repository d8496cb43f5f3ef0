/*
 * A writable namespace that writes straight into the map it is given, so the caller's map sees
 * every set.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Setting null removes the name.
 */
class MutableMapNamespace(val map: MutableMap<String, Any>) : EvaluationNamespaceWritable {
    override fun get(name: String): Any? = map[name]

    override fun set(name: String, value: Any?) {
        // The map cannot hold null, so a null value removes the name, and later gets of it give
        // null.
        if (value == null) map.remove(name) else map[name] = value
    }

    /**
     * The cast is unchecked; it relies on copyMutableMap keeping the non-null value type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun copy(): MutableMapNamespace = MutableMapNamespace(map.copyMutableMap() as MutableMap<String, Any>)

    override fun toString(): String = "MutableMapNamespace($map)"
}
