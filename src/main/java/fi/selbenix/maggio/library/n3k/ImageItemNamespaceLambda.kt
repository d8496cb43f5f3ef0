/*
 * Writes availableWidth into a namespace map, and availableHeight only when non-null, leaving any
 * existing height entry untouched.
 */
package fi.selbenix.maggio.library.n3k

internal class ImageItemNamespaceLambda(
    private val availableHeight: Double?,
    private val availableWidth: Double
) : (MutableMap<String, Any?>) -> Unit {
    override fun invoke(ns: MutableMap<String, Any?>) {
        availableHeight?.let {
            ns["availableHeight"] = it
        }
        ns["availableWidth"] = availableWidth
    }
}
