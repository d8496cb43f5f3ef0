/*
 * Turns display images into scaled URLs through the URL maker and passes the list to the precache
 * callback in one call. Images whose URL cannot be made are skipped.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.DisplayItem
import java.net.URL

class News3000ImageCacher(
    private val urlMaker: News3000ImageURLMaker,
    private val precacheImages: (List<URL>) -> Unit
) {
    private fun urlFor(image: DisplayItem.Image): URL? {
        return urlMaker.urlForImage(image)
    }

    fun cacheImages(images: List<DisplayItem.Image>) {
        val imageURLs = images.mapNotNull { urlFor(it) }
        precacheImages(imageURLs)
    }
}
