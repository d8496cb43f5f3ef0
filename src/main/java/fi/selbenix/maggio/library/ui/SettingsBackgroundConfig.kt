/*
 * Plain value holder for a settings background: radius, fill color, stroke width and stroke color,
 * with both colors as packed ARGB ints.
 */
package fi.selbenix.maggio.library.ui

import androidx.annotation.ColorInt

data class SettingsBackgroundConfig(
    val radius: Float,
    @ColorInt val color: Int,
    val strokeWidth: Float,
    @ColorInt val strokeColor: Int
)
