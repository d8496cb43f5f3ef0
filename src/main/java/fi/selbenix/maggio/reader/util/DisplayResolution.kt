/*
 * Reads the display's real pixel size once and stores it as a portrait pair and a landscape pair,
 * with the short side as the portrait width.
 */
package fi.selbenix.maggio.reader.util

import android.content.Context
import android.graphics.Point
import android.view.Display

/**
 * The display's full size in pixels, given for both orientations.
 */
class DisplayResolution(display: Display, context: Context) {
    @JvmField val portraitScreenWidth: Int
    @JvmField val portraitScreenHeight: Int
    @JvmField val landscapeScreenWidth: Int
    @JvmField val landscapeScreenHeight: Int

    init {
        val point = Point()
        display.getRealSize(point)
        // A zero dimension from getRealSize falls back to the size in the resource display
        // metrics.
        if (point.x == 0 || point.y == 0) {
            val metrics = context.resources.displayMetrics
            point.set(metrics.widthPixels, metrics.heightPixels)
        }
        // For example, a reading of 2400×1080 gives portrait 1080×2400 and landscape 2400×1080,
        // whichever way the device was held.
        portraitScreenWidth = minOf(point.x, point.y)
        portraitScreenHeight = maxOf(point.x, point.y)
        landscapeScreenWidth = portraitScreenHeight
        landscapeScreenHeight = portraitScreenWidth
    }
}
