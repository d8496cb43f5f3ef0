package fi.selbenix.maggio.library.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt

/**
 * A rectangle with rounded corners, filled with [backgroundColor] and bordered with [strokeColor].
 */
fun createRoundBorderBackground(
    radius: Float,
    @ColorInt backgroundColor: Int,
    strokeWidth: Float,
    @ColorInt strokeColor: Int,
): Drawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = radius
    setColor(backgroundColor)
    // The stroke width is truncated to whole pixels: 1.9f gives 1.
    setStroke(strokeWidth.toInt(), strokeColor)
}
