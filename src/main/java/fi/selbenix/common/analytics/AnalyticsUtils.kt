package fi.selbenix.common.analytics

import android.content.res.Configuration
import android.graphics.Point
import android.view.Display

object AnalyticsUtils {
    /** Landscape when the display is wider than tall, else portrait; portrait without a display. */
    fun getOrientationFromResolution(display: Display?): Int {
        // With a null display the point stays 0 x 0 and reads as portrait, as does a square
        // display.
        val size = Point().also { display?.getRealSize(it) }
        return if (size.x > size.y) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Any value but landscape, undefined included, reads as Portrait.
     */
    fun getAnalyticsOrientation(orientation: Int): String =
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) "Landscape" else "Portrait"
}
