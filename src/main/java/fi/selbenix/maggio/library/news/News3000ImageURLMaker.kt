/*
 * Computes the URL to fetch for a display image from its size parameters. SCREEN images are fitted
 * into a square screen box and cropped. LAYOUT images use their own size and mode, and NONE keeps
 * the original URL. Every scaled URL goes through a pluggable ScaledURLMaker, which by default
 * asks ScaledImageUrlProvider and returns null on any exception.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.ui.ScaledImageUrlProvider.ScaledImageMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.Size
import java.net.URL

@Suppress("MagicNumber")
class News3000ImageURLMaker(
    private val scaledURLMaker: ScaledURLMaker = ScaledURLMaker.default,
    private var screenSize: Size,
    private val screenScale: Int
) {
    data class ScaledURLMaker(
        val call: (
            url: URL,
            size: Size,
            scale: Int,
            scaledImageMode: ScaledImageMode
        ) -> URL?
    ) {
        companion object {
            /**
             * toInt truncates fractional sizes here, but makeUrl has already rounded them up, so a
             * width of 100.4 arrives as 101.
             */
            val default = ScaledURLMaker { url, size, scale, scaledImageMode ->
                try {
                    val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(
                        url.toString(),
                        IntSize(size.width.toInt(), size.height.toInt()),
                        scale,
                        scaledImageMode
                    )
                    URL(scaledImageUrl)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    init {
        // The screen box is squared to its longer side, so 1080x1920 becomes 1920x1920 and the box
        // is the same in either orientation.
        screenSize = screenSize.run {
            val longerSide = maxOf(width, height)
            Size(width = longerSide, height = longerSide)
        }
    }

    /**
     * Lets callers choose the scale and mode themselves, whereas urlForImage always uses
     * screenScale.
     */
    fun layoutUrl(image: DisplayItem.Image, scale: Int, scaledImageMode: ScaledImageMode): URL? {
        return image.url?.let { layoutUrl(it, image.size, scale, scaledImageMode) }
    }

    private fun layoutUrl(url: URL, size: Size, scale: Int, scaledImageMode: ScaledImageMode): URL? {
        return makeUrl(url = url, size = size, scale = scale, mode = scaledImageMode)
    }

    private fun makeUrl(url: URL, size: Size, scale: Int, mode: ScaledImageMode): URL? {
        // The size is rounded up before scaling; the scale (the screenScale) is forwarded
        // as the scale argument.
        return scaledURLMaker.call(
            url,
            size.rounded(Size.RoundMode.UP),
            scale,
            mode
        )
    }

    /**
     * Unlike the constructor, this stores the size as given without squaring it.
     */
    fun updateScreenSize(size: Size) {
        screenSize = size
    }

    fun urlForImage(image: DisplayItem.Image): URL? {
        // An image without a URL yields null, so the cacher drops it.
        val baseUrl = image.url ?: return null
        return when (image.sizeParameters) {
            ImageNode.SizeParameters.SCREEN -> {
                val size = image.size.aspectFitInEnclosing(size = screenSize)
                makeUrl(
                    url = baseUrl,
                    size = size,
                    scale = screenScale,
                    mode = ScaledImageMode.CROP
                )
            }
            ImageNode.SizeParameters.LAYOUT -> {
                layoutUrl(
                    url = baseUrl,
                    size = image.size,
                    scale = screenScale,
                    scaledImageMode = image.mode.scaledImageMode
                )
            }
            // NONE returns the base URL untouched and never calls the scaled URL maker.
            ImageNode.SizeParameters.NONE -> baseUrl
        }
    }
}
