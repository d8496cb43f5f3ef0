package fi.selbenix.maggio.library.n3k

/**
 * Gradient description: start and end points, a kind, and color variants and stop locations held
 * as separate lists.
 */
data class DisplayGradient(
    val startPoint: LayoutPoint,
    val endPoint: LayoutPoint,
    val type: DisplayGradientType,
    val colors: List<DisplayColorVariants>,
    val locations: List<Double>,
)
