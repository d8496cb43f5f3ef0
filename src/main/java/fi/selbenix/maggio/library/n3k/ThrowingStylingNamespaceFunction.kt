/*
 * Writes availableWidth into a namespace map, and availableHeight only when it is known. A null
 * height leaves any existing entry in place.
 */
package fi.selbenix.maggio.library.n3k

internal class ThrowingStylingNamespaceFunction(private val availableHeight: Double?, private val availableWidth: Double) : (MutableMap<String, Any>) -> Unit {
    override fun invoke(ns: MutableMap<String, Any>) {
        availableHeight?.let { ns["availableHeight"] = it }
        ns["availableWidth"] = availableWidth
    }
}
