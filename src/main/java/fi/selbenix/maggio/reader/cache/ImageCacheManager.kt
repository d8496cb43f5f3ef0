package fi.selbenix.maggio.reader.cache

/**
 * Holds the reader's image caches by id, each given a share of the heap.
 */
class ImageCacheManager(cacheCount: Int) {

    private val caches = HashMap<Int, ImageCache>(cacheCount)

    fun setUpCache(cacheId: Int, heapFraction: Float) {
        // E.g. 0.25 of a 256 MB heap gives a 64 MB cache. Setting up an id again replaces its
        // cache and drops its images.
        caches[cacheId] = ImageCache((Runtime.getRuntime().maxMemory() * heapFraction).toInt())
    }

    /**
     * Throws for an id that setUpCache was never called with.
     */
    fun getCache(cacheId: Int): ImageCache =
        caches[cacheId] ?: throw IllegalArgumentException("No image cache with id $cacheId")

    fun clearAllCaches() {
        caches.values.forEach { it.clear() }
    }
}
