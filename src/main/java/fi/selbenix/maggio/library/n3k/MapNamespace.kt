/*
 * A read-only namespace over a map, where an absent name and a name mapped to null both give null.
 */
package fi.selbenix.maggio.library.n3k

data class MapNamespace(val map: Map<String, Any?>) : EvaluationNamespace {
    override fun get(name: String): Any? = map[name]
}
