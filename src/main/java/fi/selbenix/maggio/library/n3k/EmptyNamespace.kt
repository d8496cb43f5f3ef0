/*
 * A namespace with no names, where every lookup gives null.
 */
package fi.selbenix.maggio.library.n3k

object EmptyNamespace : EvaluationNamespace {
    override fun get(name: String): Any? = null
}
