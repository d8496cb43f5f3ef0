/*
 * Writes the given available width into a namespace map under the key availableWidth.
 */
package fi.selbenix.maggio.library.n3k

internal class ThrowingRectangleNamespaceFunction(private val availableWidth: Double) : (MutableMap<String, Any>) -> Unit {
    override fun invoke(ns: MutableMap<String, Any>) {
        ns["availableWidth"] = availableWidth
    }
}
