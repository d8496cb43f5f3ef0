/*
 * Turns an image URL into one scaled to fit within the given maximum screen size.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider

internal class ScaledNewsUrl(private val maxScreenSize: IntSize) : (String) -> String {

    /**
     * The size, the argument 1 and FIT mode are fixed per instance, so only the URL changes
     * between calls.
     */
    override fun invoke(url: String): String =
        ScaledImageUrlProvider.scaledImageUrl(
            url,
            maxScreenSize,
            1,
            ScaledImageUrlProvider.ScaledImageMode.FIT
        )
}
