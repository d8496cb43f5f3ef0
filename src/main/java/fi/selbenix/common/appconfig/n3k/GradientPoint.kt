package fi.selbenix.common.appconfig.n3k

/**
 * A point in unit coordinates of the gradient's rectangle, (0, 0) being its top left.
 */
data class GradientPoint(
    val x: Double,
    val y: Double,
)
