/*
 * Routes bitmap decoding by file extension: paths ending in ".avif" go to native decoders and all
 * others go to BitmapUtils. The sampled decode and the size query share the same isAvif check, so
 * a given file is handled by the same decoder family for both.
 */
@file:JvmName("ExtendedFormatsBitmapUtils")

package fi.selbenix.maggio.reader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import fi.selbenix.common.IntSize
import fi.selbenix.maggio.reader.cache.BitmapUtils
import fi.selbenix.maggio.reader.cache.ImageCache

import java.io.IOException

fun decodeSampledBitmapFromFile(filePath: String, reqWidth: Int, reqHeight: Int, cache: ImageCache, options: BitmapFactory.Options?): Bitmap {
    return if (isAvif(filePath)) {
        // When options or its inPreferredConfig is null, RGB_565 is used; native code receives the
        // config as its enum ordinal.
        decodeAVIF(filePath, reqWidth, reqHeight, (options?.inPreferredConfig ?: Bitmap.Config.RGB_565).ordinal)
    } else {
        BitmapUtils.decodeSampledBitmapFromFile(filePath, reqWidth, reqHeight, cache, options)
    }
}

@Throws(IOException::class)
fun decodeSizeFromBitmapFile(filePath: String): IntSize {
    return if (isAvif(filePath)) {
        decodeAVIFSize(filePath)
    } else {
        BitmapUtils.decodeSizeFromBitmapFile(filePath)
    }
}

fun isAvif(filePath: String): Boolean {
    // The match is case-sensitive, so "page.AVIF" goes to BitmapUtils.
    return filePath.endsWith(".avif")
}

/**
 * Implemented in native code; the library has to be loaded before the first call.
 */
external fun decodeAVIF(filePath: String, reqWidth: Int, reqHeight: Int, configOrdinal: Int): Bitmap

external fun decodeAVIFSize(filePath: String): IntSize
