/*
 * Sets one typeface on the paint both for drawing and for measuring, so the laid-out widths match
 * the drawn glyphs.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Draws and measures its text in the given typeface.
 */
class CustomTypefaceSpan(val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) {
        apply(paint)
    }

    override fun updateMeasureState(paint: TextPaint) {
        apply(paint)
    }

    private fun apply(paint: Paint) {
        paint.typeface = typeface
    }
}
