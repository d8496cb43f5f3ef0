package fi.selbenix.common.ui

import android.net.Uri

object ScaledImageUrlProvider {
    /**
     * The image url with the crop centre, in unit coordinates of the image, as query parameters.
     */
    @JvmStatic
    fun centeredImageUrl(url: String, centerX: Float, centerY: Float): String =
        Uri.parse(url).buildUpon()
            .appendQueryParameter("center_x", centerX.toString())
            .appendQueryParameter("center_y", centerY.toString())
            .build()
            .toString()
}
