/*
 * Pairs a font descriptor with Android Paint font metrics in one value.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint

data class MeasuredFontDescriptor(
    val fontDescriptor: FontDescriptor,
    val metrics: Paint.FontMetrics,
)
