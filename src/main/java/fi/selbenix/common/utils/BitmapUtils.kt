package fi.selbenix.common.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object BitmapUtils {
    /**
     * Decodes the file subsampled by the largest power of two that keeps it at least
     * [reqWidth] x [reqHeight]; null when the file cannot be decoded.
     */
    @JvmStatic
    fun decodeSampledBitmapFromFile(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads bounds only, with no pixels loaded. A file that cannot be decoded leaves outWidth
        // at -1, so sampleSize stays 1.
        BitmapFactory.decodeFile(file.absolutePath, options)
        var sampleSize = 1
        // Example: a 4000x3000 image requested at 900x600 gives 4, because 8 would make 500x375,
        // below the request.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }
}
