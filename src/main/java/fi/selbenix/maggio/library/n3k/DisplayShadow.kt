package fi.selbenix.maggio.library.n3k

/**
 * Shadow appearance: a light/dark color pair, a radius and an offset.
 */
data class DisplayShadow(
	val color: DisplayColorVariants,
	val radius: Double,
	val offset: Size,
)
