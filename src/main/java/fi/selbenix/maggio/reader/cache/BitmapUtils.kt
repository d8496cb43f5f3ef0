package fi.selbenix.maggio.reader.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import java.io.IOException

object BitmapUtils {

    /**
     * Decodes the image at no less than the requested size (halving while both sides stay at or
     * above it) and keeps it in the cache under its path and requested size.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun decodeSampledBitmapFromFile(filePath: String, reqWidth: Int, reqHeight: Int, cache: ImageCache, options: BitmapFactory.Options?): Bitmap {
        // The requested size is part of the key, so the same file asked for at another size is
        // decoded again.
        val key = "$filePath@${reqWidth}x$reqHeight"
        cache.get(key)?.let { return it }

        val size = decodeSizeFromBitmapFile(filePath)
        var sampleSize = 1
        // Each step halves both sides. E.g. 4000x3000 asked at 1000x700: 2 gives 2000x1500, 4
        // gives 1000x750, 8 would give 500 wide, so 4 is used.
        while (size.width / (sampleSize * 2) >= reqWidth && size.height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        val decodeOptions = options ?: BitmapFactory.Options()
        // The caller's options may still be set for a bounds-only read; pixels must be decoded
        // here.
        decodeOptions.inJustDecodeBounds = false
        decodeOptions.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeFile(filePath, decodeOptions) ?: throw IOException("Cannot decode '$filePath'")
        cache.put(key, bitmap)
        return bitmap
    }

    @JvmStatic
    @Throws(IOException::class)
    fun decodeSizeFromBitmapFile(filePath: String): IntSize {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        // Non-positive bounds mean the file could not be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw IOException("Cannot read the size of '$filePath'")
        }
        return IntSize(options.outWidth, options.outHeight)
    }
}
