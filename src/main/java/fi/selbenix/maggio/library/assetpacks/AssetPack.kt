/*
 * Resolves files inside one asset pack directory, choosing image variants by display density.
 * getDrawable goes through loadImageFile, which turns the display DPI scale into a file name
 * suffix and then falls back through other names and extensions. Fonts, data and plain files are
 * looked up directly by name under assetsDir, with no density handling.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import fi.selbenix.common.Helpers
import java.io.File
import kotlin.math.ceil
import org.apache.commons.io.FilenameUtils

class AssetPack(
    val assetsDir: String,
    private val drawableTargetDensity: DisplayMetrics,
    private val displayDpiScale: Float
) {
    val assetsDirFile: File = File(assetsDir)
    /**
     * Returns a suffix for file name to load an image file, according to device density
     * @param dpiScale DPI scale of the display
     * @return One of "", "@2x", "@3x"
     */
    private fun fileSuffixForDpiScale(dpiScale: Int): String {
        // A scale of 1 gives "", 2 gives "@2x" and 3 gives "@3x"; callers clamp the scale to 1..3
        // first.
        return if (dpiScale == 1) "" else "@${dpiScale}x"
    }

    private fun loadImageFile(fileName: String?): File {
        // The scale is rounded up and then clamped, so 2.625 becomes 3 ("@3x"), 1.5 becomes 2
        // ("@2x"), and 0.75 or the 0 of noAssetPack becomes 1 ("").
        val imageScale = fileSuffixForDpiScale(Helpers.clamp(ceil(displayDpiScale.toDouble()).toInt(), 1, 3))
        val requestedFileName = FilenameUtils.getBaseName(fileName)
        val baseWithoutExtension = FilenameUtils.removeExtension(fileName)
        val extension = FilenameUtils.getExtension(fileName)!!

        val targetFileName = if (extension.isNotBlank()) "$baseWithoutExtension$imageScale.$extension" else baseWithoutExtension + imageScale

        val targetFile = File(assetsDir, targetFileName)
        if (targetFile.exists()) return targetFile
        // Try other extensions for the image with the given displayScale
        val otherExtensionFile = targetFile.parentFile?.walk()?.firstOrNull { FilenameUtils.removeExtension(it.name) == requestedFileName + imageScale }
        if (otherExtensionFile != null && otherExtensionFile.exists()) return otherExtensionFile
        // If the fileName has no displayScale, try to locate ones without displayScale
        if (imageScale.isEmpty()) {
            // Might have explicit density mentioned
            val explicit1xFile = targetFile.parentFile?.walk()?.firstOrNull { FilenameUtils.removeExtension(it.name) == requestedFileName + "@1x" }
            if (explicit1xFile != null && explicit1xFile.exists()) return explicit1xFile
        }
        // Whatever the device scale, the @3x variant is tried before the unsuffixed file.
        val highestDensityFile = targetFile.parentFile?.walk()?.firstOrNull { FilenameUtils.removeExtension(it.name) == requestedFileName + "@3x" }
        if (highestDensityFile != null && highestDensityFile.exists()) return highestDensityFile
        val unscaledFile = targetFile.parentFile?.walk()?.firstOrNull { FilenameUtils.removeExtension(it.name) == requestedFileName }
        if (unscaledFile != null && unscaledFile.exists()) return unscaledFile
        // This last fallback may not exist; getDrawable checks for that and returns null.
        return File(assetsDir, fileName)
    }

    /**
     * ".ttf" is tried before ".otf"; null means neither file exists.
     */
    fun fontFile(fontName: String): File?  {
        listOf(".ttf", ".otf").forEach {
            val targetFile = File(assetsDir, fontName + it)
            if (targetFile.exists()) {
                return targetFile
            }
        }
        return null
    }

    fun getDataFile(fileName: String): ByteArray? {
        val targetFile = File(assetsDir, fileName)
        if (!targetFile.exists()) return null
        return targetFile.readBytes()
    }

    fun getDrawable(fileName: String): Drawable? {
        val targetFile = loadImageFile(fileName)
        if (!targetFile.exists()) return null
        val drawable = Drawable.createFromPath(targetFile.path)
        if (drawable is BitmapDrawable) {
            // Setting the target density makes the bitmap scale to the supplied display metrics,
            // not to the density it was decoded at.
            drawable.setTargetDensity(drawableTargetDensity)
        }
        return drawable
    }

    fun getFile(fileName: String): File? {
        val targetFile = File(assetsDir, fileName)
        if (!targetFile.exists()) return null
        return targetFile
    }

    fun getFilePath(fileName: String): String? {
        return getFile(fileName)?.absolutePath
    }

    companion object {
        /**
         * This pack has an empty directory and scale 0, which loadImageFile treats as scale 1.
         */
        fun noAssetPack() = AssetPack("", DisplayMetrics(), 0f)
    }
}
