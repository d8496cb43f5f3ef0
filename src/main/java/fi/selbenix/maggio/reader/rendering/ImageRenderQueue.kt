/*
 * Wraps a sampled bitmap decode of a page image file in an Operation and hands it to the
 * RuleEngine, which decides when it runs. When run, the operation decodes the file within the
 * requested size and posts the result to the main looper. The cancel flag is checked there, just
 * before the callback, so an operation cancelled after decoding but before delivery gives no
 * callback.
 */
package fi.selbenix.maggio.reader.rendering

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Log
import fi.selbenix.common.Orientation
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.reader.cache.ImageCache
import fi.selbenix.maggio.reader.model.Issue
import fi.selbenix.maggio.reader.model.Page
import fi.selbenix.maggio.reader.util.decodeSampledBitmapFromFile
import java.io.File

/**
 * Decodes page images through the RuleEngine, so the pages in view come first, and hands each
 * bitmap to its callback on the main thread.
 */
class ImageRenderQueue(context: Context, private val ruleEngine: RuleEngine, dpiScale: Int) {

    fun interface Callback {
        fun onRendered(bitmap: Bitmap?)
    }

    private val mainThreadHandler = AndroidVersionUtils.mainLooperHandler()
    /**
     * Low-RAM devices decode into RGB_565, which uses 2 bytes per pixel against 4 for ARGB_8888.
     * For example, a 1000×1500 page takes about 3 MB instead of 6 MB.
     */
    private val lowRamConfig = (context.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager)?.isLowRamDevice == true

    /**
     * Thumbnails go before full pages of the same page (intraPagePriority 0 and 1).
     */
    fun renderImage(
        issueID: String,
        issue: Issue,
        page: Page,
        orientation: Orientation,
        file: File,
        width: Int,
        height: Int,
        isThumbnail: Boolean,
        cache: ImageCache,
        callback: Callback,
    ): Operation {
        val operation = object : Operation(issueID, issue, page, orientation, if (isThumbnail) 0 else 1) {
            override fun run() {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = if (lowRamConfig) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
                val bitmap = try {
                    // maxOf keeps the decoder's target at least 1×1 when a size is zero or
                    // negative, such as before layout. A decode failure is logged and delivered as
                    // a null bitmap.
                    decodeSampledBitmapFromFile(file.path, maxOf(width, 1), maxOf(height, 1), cache, options)
                } catch (e: Exception) {
                    Log.warn("Cannot decode page image '$file'", e)
                    null
                }
                mainThreadHandler.post {
                    if (!isCancelled) {
                        callback.onRendered(bitmap)
                    }
                }
            }
        }
        ruleEngine.addOperation(operation)
        // Returned so the caller can cancel it. run() checks the flag only before the callback,
        // not before decoding.
        return operation
    }

}
