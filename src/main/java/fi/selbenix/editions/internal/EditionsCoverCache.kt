/*
 * Stores edition cover images as files in one folder, each named by the edition's lowercase UUID,
 * and reads them back as raw bytes, as a decoded bitmap or as just the pixel size. When the folder
 * is null, every read returns null and saves are skipped. Creating an instance starts a background
 * pass that trims the folder to 100MB, deleting the oldest files first unless the keep policy
 * holds them.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor

/** This class handles the storing of the covers of editions on disk */
internal class EditionsCoverCache(
    private val cacheFolder: File?,
    private val fsExecutor: Executor,
    private val keepInCachePolicy: KeepInCachePolicy
) {
    fun coverBytesForEdition(editionId: UUID): ByteArray? {
        return cacheFolder?.let {
            // Like the other readers this returns null when the file does not exist.
            File(it, editionId.toString().lowercase(Locale.ENGLISH)).takeIf { file -> file.exists() }?.readBytes()
        }
    }

    fun coverForEdition(editionId: UUID): Bitmap? {
        val folder = cacheFolder ?: return null

        val file = File(folder, editionId.toString().lowercase(Locale.ENGLISH))
        if (!file.exists())
            return null

        val options = BitmapFactory.Options()
        // RGB_565 uses two bytes per pixel instead of four and drops alpha, which halves the
        // memory a decoded cover needs.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    fun coverSizeForEdition(editionId: UUID): IntSize? {
        val folder = cacheFolder ?: return null

        val file = File(folder, editionId.toString().lowercase(Locale.ENGLISH))
        if (!file.exists())
            return null

        val options = BitmapFactory.Options()
            .apply {
                // Only the image header is read, so decodeFile returns no bitmap and fills
                // outWidth and outHeight instead.
                inJustDecodeBounds = true
            }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // A missing or undecodable image leaves these values below 1, which is reported as null
        // rather than as a zero size.
        if (options.outWidth < 1 || options.outHeight < 1) return null
        return IntSize(options.outWidth, options.outHeight)
    }

    fun saveCoverForEdition(editionId: UUID, imageBytes: ByteArray) {
        val folder = cacheFolder ?: return
        Helpers.saveBytesToDisk(File(folder, editionId.toString().lowercase(Locale.ENGLISH)), imageBytes)
    }

    /** max size of cache in bytes, 100MB */
    private val maxSize = 1024 * 1024 * 100

    init {
        purge()
    }

    private fun purge() {
        val folder = cacheFolder ?: return

        // prepare runs on the constructing thread, before the background pass asks keepInCache
        // about any file.
        keepInCachePolicy.prepare()

        fsExecutor.execute {
            try {
                val files = folder.listFiles()
                    ?: return@execute // Not a readable directory

                // oldest covers first, so they are deleted first
                files.sortBy { file ->
                    file.lastModified()
                }

                // get total size of cache
                var totalSize = files.fold(0L) { value, file ->
                    value + file.length()
                }

                if (totalSize <= maxSize)
                    return@execute

                // From here totalSize holds only the excess over the limit: 120MB on disk leaves
                // 20MB to free, and the oldest files the policy does not keep are deleted until
                // that reaches zero or below.
                totalSize -= maxSize

                for (file in files) {
                    if (totalSize <= 0)
                        return@execute

                    // Any exception here, such as a file name that is not a UUID, ends the whole
                    // pass and is logged.
                    val issueId = UUID.fromString(file.name)
                    if (!keepInCachePolicy.keepInCache(issueId)) {
                        totalSize -= file.length()
                        file.delete()
                    }
                }
            } catch (e: Exception) {
                Log.error(e.localizedMessage)
            }
        }
    }
}
