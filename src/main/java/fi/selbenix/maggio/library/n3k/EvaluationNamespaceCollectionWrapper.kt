/*
 * Exposes only the list's size, as "count"; every other name resolves to null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceCollectionWrapper(val collection: List<*>) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "count" -> collection.size
        else -> null
    }
}
