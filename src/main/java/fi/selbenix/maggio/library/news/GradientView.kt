/*
 * A FrameLayout that paints its background with a single GradientDrawable. setGradient recolors
 * that drawable for a color mode and, for axial gradients, turns the start and end LayoutPoints
 * into one of eight GradientDrawable orientations. Points at the corners of the same edge collapse
 * to that edge's direction, and opposite corners give a diagonal.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.DisplayGradientType
import fi.selbenix.maggio.library.n3k.LayoutPoint

class GradientView(context: Context) : FrameLayout(context) {

    /**
     * The same drawable instance is reused on every setGradient call. It is installed as the
     * background in init.
     */
    private val gradient = GradientDrawable()

    init {
        background = gradient
    }

    fun setGradient(
        startPoint: LayoutPoint,
        endPoint: LayoutPoint,
        type: DisplayGradientType,
        colors: List<DisplayColorVariants>,
        locations: List<Double>,
        colorMode: ColorMode
    ) {

        // mutate makes later color and orientation changes apply to this drawable only, not to
        // others that share its constant state.
        gradient.mutate()
        // Each color is resolved for the given colorMode, and list order becomes the gradient
        // order from start to end.
        gradient.colors = colors.map { it.color(colorMode) }.toIntArray()

        when (type) {

            DisplayGradientType.AXIAL -> {

                gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
                // Branches are tested top-down and the first match wins. For example, topRight to
                // bottomRight gives TOP_BOTTOM, just like top to bottom, while topRight to
                // bottomLeft gives the diagonal TR_BL.
                gradient.orientation =
                    if (startPoint.isTop && endPoint.isBottom) {
                        GradientDrawable.Orientation.TOP_BOTTOM
                    } else if (startPoint.isTopLeft && endPoint.isBottomLeft) {
                        GradientDrawable.Orientation.TOP_BOTTOM
                    } else if (startPoint.isTopRight && endPoint.isBottomRight) {
                        GradientDrawable.Orientation.TOP_BOTTOM
                    } else if (startPoint.isTopRight && endPoint.isBottomLeft) {
                        GradientDrawable.Orientation.TR_BL
                    } else if (startPoint.isRight && endPoint.isLeft) {
                        GradientDrawable.Orientation.RIGHT_LEFT
                    } else if (startPoint.isTopRight && endPoint.isTopLeft) {
                        GradientDrawable.Orientation.RIGHT_LEFT
                    } else if (startPoint.isBottomRight && endPoint.isBottomLeft) {
                        GradientDrawable.Orientation.RIGHT_LEFT
                    } else if (startPoint.isBottomRight && endPoint.isTopLeft) {
                        GradientDrawable.Orientation.BR_TL
                    } else if (startPoint.isBottom && endPoint.isTop) {
                        GradientDrawable.Orientation.BOTTOM_TOP
                    } else if (startPoint.isBottomLeft && endPoint.isTopLeft) {
                        GradientDrawable.Orientation.BOTTOM_TOP
                    } else if (startPoint.isBottomRight && endPoint.isTopRight) {
                        GradientDrawable.Orientation.BOTTOM_TOP
                    } else if (startPoint.isBottomLeft && endPoint.isTopRight) {
                        GradientDrawable.Orientation.BL_TR
                    } else if (startPoint.isLeft && endPoint.isRight) {
                        GradientDrawable.Orientation.LEFT_RIGHT
                    } else if (startPoint.isTopLeft && endPoint.isTopRight) {
                        GradientDrawable.Orientation.LEFT_RIGHT
                    } else if (startPoint.isBottomLeft && endPoint.isBottomRight) {
                        GradientDrawable.Orientation.LEFT_RIGHT
                    } else if (startPoint.isTopLeft && endPoint.isBottomRight) {
                        GradientDrawable.Orientation.TL_BR
                    } else {
                        // Any other pair, such as equal start and end points, is logged and drawn
                        // TOP_BOTTOM.
                        Log.warn("Unsupported gradient start: $startPoint end: $endPoint")
                        GradientDrawable.Orientation.TOP_BOTTOM
                    }

                background = gradient
            }
        }
    }
}
