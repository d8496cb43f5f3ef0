/*
 * Describes a 2-D point as plain x and y doubles; the companion builds instances as zero-sized
 * LayoutRect values, and the is* checks test for exact unit-square anchor coordinates, such as
 * those of a gradient point.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientPoint

interface LayoutPoint {
    val x: Double
    val y: Double

    companion object {
        val zero: LayoutPoint by lazy { LayoutRect.zero }

        fun fromGradientPoint(gp: GradientPoint): LayoutPoint {
            return LayoutRect.point(
                x = gp.x,
                y = gp.y,
            )
        }
    }

    fun moving(dx: Double, dy: Double): LayoutPoint

    /**
     * Equality is exact, so isTop holds only for (0.5, 0.0); a computed 0.4999 matches none of
     * these anchors.
     */
    val isTop get() = x == 0.5 && y == 0.0
    val isBottom get() = x == 0.5 && y == 1.0
    val isLeft get() = x == 0.0 && y == 0.5
    val isRight get() = x == 1.0 && y == 0.5
    val isTopLeft get() = x == 0.0 && y == 0.0
    val isTopRight get() = x == 1.0 && y == 0.0
    val isBottomLeft get() = x == 0.0 && y == 1.0
    val isBottomRight get() = x == 1.0 && y == 1.0

    fun toMutablePoint(): MutableLayoutPoint {
        return MutableLayoutPoint(
            x = x,
            y = y,
        )
    }
}
