/*
 * Measures font metrics by setting a new Paint's typeface and text size from the descriptor, for
 * example size 16 becomes 16f. Each result is cached per descriptor in a concurrent map.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint

import java.util.concurrent.ConcurrentHashMap

class TypefaceMetrics {

    private val cache: MutableMap<FontDescriptor, Paint.FontMetrics> = ConcurrentHashMap()

    fun metricsForFontDescriptor(
        descriptor: FontDescriptor
    ): Paint.FontMetrics {
        val cached = cache[descriptor]
        // Two threads can both miss the cache and measure. The later write replaces the earlier
        // one.
        if (cached != null) {
            return cached
        }

        val newMeasurer = Paint()
        newMeasurer.typeface = descriptor.typeface
        newMeasurer.textSize = descriptor.size.toFloat()
        val measured = newMeasurer.fontMetrics
        cache[descriptor] = measured
        return measured
    }
}
