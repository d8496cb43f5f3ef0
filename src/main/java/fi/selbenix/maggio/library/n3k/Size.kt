package fi.selbenix.maggio.library.n3k

import kotlin.math.ceil
import kotlin.math.min

data class Size(
    val width: Double,
    val height: Double,
) {
    enum class RoundMode {
        UP,
    }

    fun grownBy(insets: EdgeInsets): Size = Size(width + insets.width, height + insets.height)

    fun rounded(mode: RoundMode): Size = when (mode) {
        // e.g. 10.2 × 4.0 becomes 11 × 4.
        RoundMode.UP -> Size(ceil(width), ceil(height))
    }

    /**
     * This size scaled, keeping its aspect ratio, to the largest that fits inside [size].
     */
    fun aspectFitInEnclosing(size: Size): Size {
        // e.g. 200 × 100 in 100 × 100 gives scale 0.5, so 100 × 50. Smaller sizes are scaled up. A
        // zero width or height here gives an infinite or NaN scale.
        val scale = min(size.width / width, size.height / height)
        return Size(width * scale, height * scale)
    }
}
