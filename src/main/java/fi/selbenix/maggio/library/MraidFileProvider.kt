/*
 * Gets the MRAID file from the current ad manager, or returns null while no ad manager is
 * available.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.util.AdsPrivateApi
import java.io.File

internal object MraidFileProvider : () -> File? {

    override fun invoke(): File? {
        val adManager = Provider.adManager.get()
        return if (adManager != null) {
            AdsPrivateApi.getMraidFile(adManager)
        } else {
            null
        }
    }
}
