/*
 * Holds mutable view state for evaluation, where only "width" resolves, reading the current
 * bounds.
 */
package fi.selbenix.maggio.library.n3k

data class ViewInfo(
    var colorMode: ColorMode,
    var scale: Double,
    var bounds: LayoutRect
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return when (name) {
            "width" -> bounds.width
            else -> null
        }
    }
}
