package fi.selbenix.maggio.library.util

import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import java.io.File

object AdsPrivateApi {
    /**
     * The ad library's MRAID script file; null when it can't be read.
     */
    fun getMraidFile(adManager: AdManager): File? = try {
        // Looked up by reflection on each call. Any failure, including a missing method, is logged
        // and gives null.
        AdManager::class.java.getDeclaredMethod("getMraidFile").apply {
            isAccessible = true
        }.invoke(adManager) as File?
    } catch (e: Exception) {
        Log.error(e)
        null
    }
}
