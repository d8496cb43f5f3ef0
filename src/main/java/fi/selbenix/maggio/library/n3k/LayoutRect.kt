/*
 * Holds a mutable axis-aligned rectangle in dp units that also serves as a LayoutPoint through its
 * own x and y. The geometry helpers return new copies and leave the receiver alone. The two
 * toAndroidRectInPixels variants convert each edge to integer pixels, one allocating a Rect and
 * one filling a caller's Rect.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect

import fi.selbenix.common.RAssert

import kotlin.math.max
import kotlin.math.min

data class LayoutRect(
    override var x: Double,
    override var y: Double,
    var width: Double,
    var height: Double,
) : LayoutPoint {
    /**
     * Asserts at construction that no coordinate or extent is NaN.
     */
    init {
        RAssert.assert(!x.isNaN())
        RAssert.assert(!y.isNaN())
        RAssert.assert(!width.isNaN())
        RAssert.assert(!height.isNaN())
    }

    companion object {
        val zero: LayoutRect by lazy { LayoutRect(0.0, 0.0, 0.0, 0.0) }

        fun make(x: Double, y: Double, size: Size): LayoutRect {
            return LayoutRect(
                x = x,
                y = y,
                width = size.width,
                height = size.height,
            )
        }

        /**
         * A point is a rect with zero width and height, so its maxX equals x and it still works
         * with contains and union.
         */
        fun point(x: Double, y: Double): LayoutPoint {
            return LayoutRect(
                x = x,
                y = y,
                width = 0.0,
                height = 0.0,
            )
        }
    }

    val maxX: Double get() = x + width
    val maxY: Double get() = y + height

    val midX: Double get() = x + (width / 2.0)
    val midY: Double get() = y + (height / 2.0)

    val origin: LayoutPoint get() = this
    val size: LayoutSize get() = LayoutSize(width, height)

    /**
     * Each edge is converted and truncated by toInt on its own. If dpToPixels doubled its input, x
     * = 1.3 would give left 2 (2.6 truncated) and x + width = 2.6 would give right 5.
     */
    fun toAndroidRectInPixels(): Rect {
        return Rect(
            x.dpToPixels().toInt(),
            y.dpToPixels().toInt(),
            (x + width).dpToPixels().toInt(),
            (y + height).dpToPixels().toInt(),
        )
    }

    override fun moving(dx: Double, dy: Double): LayoutRect {
        return copy(
            x = x + dx,
            y = y + dy,
        )
    }

    fun toAndroidRectInPixels(rect: Rect) {
        rect.set(
            x.dpToPixels().toInt(),
            y.dpToPixels().toInt(),
            (x + width).dpToPixels().toInt(),
            (y + height).dpToPixels().toInt(),
        )
    }

    /**
     * Edges are inclusive, so a point lying exactly on maxX or maxY counts as inside.
     */
    fun contains(point: LayoutPoint): Boolean {
        return (
            point.x >= x &&
            point.y >= y &&
            point.x <= x + width &&
            point.y <= y + height
        )
    }

    /**
     * Nothing is clamped, so insets larger than the rect give a negative width or height.
     */
    fun inset(insets: EdgeInsets): LayoutRect {
        return copy(
            x = x + insets.left,
            y = y + insets.top,
            width = width - insets.left - insets.right,
            height = height - insets.top - insets.bottom,
        )
    }

    /**
     * Returns the bounding box of both. For example, (0, 0, 10, 10) with (5, 5, 10, 10) gives (0,
     * 0, 15, 15), and a zero-sized point rect stretches the box to reach it.
     */
    fun union(other: LayoutRect): LayoutRect {
        val leftX = min(x, other.x)
        val topY = min(y, other.y)
        val rightX = max(maxX, other.maxX)
        val bottomY = max(maxY, other.maxY)
        return LayoutRect(
            leftX,
            topY,
            rightX - leftX,
            bottomY - topY,
        )
    }

    override fun toString(): String {
        return "($x, $y - $width, $height)"
    }
}
