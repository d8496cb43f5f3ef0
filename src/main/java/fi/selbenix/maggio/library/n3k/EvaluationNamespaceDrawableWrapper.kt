/*
 * Gives an image's intrinsic width and height through the scaler, and its aspect ratio unscaled;
 * for example, a 200 by 100 image has aspectRatio 2.0.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable

data class EvaluationNamespaceDrawableWrapper(
    val drawable: Drawable,
    val scaler: ValueScaler,
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return when (name) {
            "width" -> scaler.scalePixels(drawable.intrinsicWidth.toDouble())
            "height" -> scaler.scalePixels(drawable.intrinsicHeight.toDouble())
            "aspectRatio" -> drawable.intrinsicWidth / drawable.intrinsicHeight.toDouble()
            else -> null
        }
    }
}
