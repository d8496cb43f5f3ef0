/*
 * Keeps bitmaps in an LruCache that counts each one by its allocated bytes, so the least recently
 * used bitmaps are evicted first.
 */
package fi.selbenix.maggio.reader.cache

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Decoded page images by key, bounded by their byte size.
 */
class ImageCache(maxSizeBytes: Int) {

    /**
     * LruCache refuses a maximum size of zero or less, so the limit is kept at no less than 1.
     */
    private val cache = object : LruCache<String, Bitmap>(maxOf(maxSizeBytes, 1)) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    fun get(key: String): Bitmap? = cache.get(key)

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    fun clear() {
        cache.evictAll()
    }
}
