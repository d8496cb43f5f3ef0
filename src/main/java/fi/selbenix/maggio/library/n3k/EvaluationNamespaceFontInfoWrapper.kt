package fi.selbenix.maggio.library.n3k

/**
 * The font of a text style for expressions: its size and metrics, ascent and descent as distances
 * from the baseline.
 */
data class EvaluationNamespaceFontInfoWrapper(
    val textStyle: DisplayTextStyle,
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        val metrics = textStyle.font.metrics
        // ascent is a negative offset above the baseline, hence the sign flip. lineHeight is
        // descent - ascent + leading, e.g. 4 - (-16) + 2 = 22.
        return when (name) {
            "size" -> textStyle.font.fontDescriptor.size
            "ascent" -> -metrics.ascent.toDouble()
            "descent" -> metrics.descent.toDouble()
            "lineHeight" -> (metrics.descent - metrics.ascent + metrics.leading).toDouble()
            else -> null
        }
    }
}
