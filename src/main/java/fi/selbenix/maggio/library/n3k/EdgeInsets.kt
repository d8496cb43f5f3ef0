/*
 * Insets on the four sides of a box, with per-axis totals and builders for common shapes.
 */
package fi.selbenix.maggio.library.n3k

data class EdgeInsets(
    val top: Double,
    val left: Double,
    val bottom: Double,
    val right: Double,
) {
    /**
     * The horizontal total; Size.grownBy adds it, so a width of 10 with left 2 and right 3 becomes
     * 15.
     */
    val width: Double get() = left + right
    val height: Double get() = top + bottom

    fun rounded(rounder: (Double) -> Double): EdgeInsets =
        EdgeInsets(rounder(top), rounder(left), rounder(bottom), rounder(right))

    companion object {
        val zero = EdgeInsets(0.0, 0.0, 0.0, 0.0)

        fun uniform(value: Double): EdgeInsets = EdgeInsets(value, value, value, value)

        // Horizontal comes first here, but the constructor takes top first, so directional(4.0,
        // 2.0) gives top 2, left 4, bottom 2, right 4.
        fun directional(horizontal: Double, vertical: Double): EdgeInsets =
            EdgeInsets(vertical, horizontal, vertical, horizontal)
    }
}
