/*
 * Exposes a text style's font info under "font"; it is built once on first use and then reused.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceTextStyleWrapper(
    val textStyle: DisplayTextStyle,
) : EvaluationNamespace {
    val fontInfo by lazy {
        EvaluationNamespaceFontInfoWrapper(textStyle)
    }

    override fun get(name: String): Any? = when (name) {
        "font" -> fontInfo
        else -> null
    }
}
