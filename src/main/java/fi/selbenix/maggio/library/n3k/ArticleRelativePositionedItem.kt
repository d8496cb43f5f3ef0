/*
 * Gives expressions named access to a laid-out item's frame edges, centre, size and baselines.
 */
package fi.selbenix.maggio.library.n3k

internal data class ArticleRelativePositionedItem(
    val frame: LayoutRect,
    val firstBaseline: Double?,
    val lastBaseline: Double?
) : EvaluationNamespace {

    /**
     * Baselines are stored relative to the frame top, so they are offset by frame.y: y 100 and
     * firstBaseline 14 give 114. A null baseline falls back to maxY.
     */
    override fun get(name: String) : Any? {
        return when(name) {
            "minX" -> frame.x
            "midX" -> frame.midX
            "maxX" -> frame.maxX
            "minY" -> frame.y
            "midY" -> frame.midY
            "maxY" -> frame.maxY
            "x" -> frame.x
            "y" -> frame.y
            "width" -> frame.width
            "height" -> frame.height
            "firstBaseline", "baseline" -> firstBaseline?.let { frame.y + it } ?: frame.maxY
            "lastBaseline" -> lastBaseline?.let { frame.y + it } ?: frame.maxY
            else -> null
        }
    }
}
