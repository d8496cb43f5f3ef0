/*
 * Hands out files, fonts and images through three loader functions given at construction. The
 * factories bind those loaders to an asset pack, with or without caching.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.util.LruCache

import fi.selbenix.maggio.library.assetpacks.AssetPack

import java.io.File

// Read access to the files, fonts and images of an asset pack.
data class AssetAccess(
    private val dataForFile: (String) -> ByteArray?,
    private val fontFile: (String) -> File?,
    private val loadImage: (String) -> Drawable?
) {
    fun data(name: String): ByteArray? = dataForFile(name)
    fun font(name: String): File?= fontFile(name)
    fun image(name: String): Drawable? = loadImage(name)

    companion object {
        // Cached loaders keep only non-null results, so a missing asset is asked of the pack again
        // on every lookup. Each returned AssetAccess owns its own caches.
        @JvmStatic
        fun newCachingWithAssetPack(assetPack: AssetPack): AssetAccess {
            // Each loader gets its own LRU cache of 20 entries.
            val dataCache = LruCache<String, ByteArray>(20)
            val fontCache = LruCache<String, File>(20)
            val imageCache = LruCache<String, Drawable>(20)
            return AssetAccess(
                memoized(dataCache) { name -> assetPack.getDataFile(name) },
                memoized(fontCache) { name -> assetPack.fontFile(name) },
                memoized(imageCache) { name -> assetPack.getDrawable(name) },
            )
        }

        // Every call goes straight to the asset pack, and nothing is kept between lookups.
        @JvmStatic
        fun newWithAssetPack(assetPack: AssetPack): AssetAccess {
            return AssetAccess(
                { name -> assetPack.getDataFile(name) },
                { name -> assetPack.fontFile(name) },
                { name -> assetPack.getDrawable(name) }
            )
        }
    }
}
