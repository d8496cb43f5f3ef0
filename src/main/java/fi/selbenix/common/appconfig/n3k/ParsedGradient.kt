package fi.selbenix.common.appconfig.n3k

/**
 * Each stop names its colour, e.g. "blackColor", and gives its position between 0 and 1.
 */
data class ParsedGradient(
    val kind: GradientKind,
    val startPoint: GradientPoint,
    val endPoint: GradientPoint,
    val colors: List<Stop>,
) {
    /**
     * Stops keep the JSON order, and position is not checked against 0 to 1.
     */
    data class Stop(
        val color: String,
        val position: Double,
    )
}
