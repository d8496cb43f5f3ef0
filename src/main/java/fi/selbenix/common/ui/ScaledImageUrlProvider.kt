package fi.selbenix.common.ui

import android.net.Uri
import fi.selbenix.common.IntSize

/**
 * URLs of images scaled by the image server: the query parameters "width" and "height" (the size
 * in pixels times the zoom level) and "mode" ("fit" inside the size, or "crop" to fill it), or
 * "center_x" and "center_y" for the focus of a crop.
 */
object ScaledImageUrlProvider {
    enum class ScaledImageMode(val parameter: String) {
        FIT("fit"),
        CROP("crop"),
    }

    /**
     * Example: a 100 x 60 thumbnail at zoom 2 asks for width=200 and height=120.
     */
    fun scaledImageUrl(thumbnailUrl: String, thumbnailSizePixels: IntSize, zoomLevel: Int, mode: ScaledImageMode): String =
        Uri.parse(thumbnailUrl).buildUpon()
            .appendQueryParameter("width", (thumbnailSizePixels.width * zoomLevel).toString())
            .appendQueryParameter("height", (thumbnailSizePixels.height * zoomLevel).toString())
            .appendQueryParameter("mode", mode.parameter)
            .build().toString()

    /**
     * Appends to any query already in url, such as one from scaledImageUrl. Number.toString keeps
     * decimals such as 0.5.
     */
    fun centeredImageUrl(url: String, centerX: Number, centerY: Number): String =
        Uri.parse(url).buildUpon()
            .appendQueryParameter("center_x", centerX.toString())
            .appendQueryParameter("center_y", centerY.toString())
            .build().toString()
}
