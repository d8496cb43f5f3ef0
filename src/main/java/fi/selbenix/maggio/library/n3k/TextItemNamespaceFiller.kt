/*
 * Puts availableWidth, and availableHeight only when known, into the given mutable map under keys
 * of the same names.
 */
package fi.selbenix.maggio.library.n3k

internal class TextItemNamespaceFiller(
    private val availableHeight: Double?,
    private val availableWidth: Double,
) : ((MutableMap<String, Any>) -> Unit) {
    override fun invoke(ns: MutableMap<String, Any>) {
        availableHeight?.let { ns["availableHeight"] = it }
        ns["availableWidth"] = availableWidth
    }
}
