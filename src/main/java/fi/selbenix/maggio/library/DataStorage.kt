/*
 * Maps a StorageOption to a data directory: the app files dir for INTERNAL, or a package-named
 * folder under the SD card files dir for EXTERNAL. The news cache and maggionews2 paths are built
 * on that directory. Any other option, or a missing SD card, gives null all the way through.
 */
package fi.selbenix.maggio.library

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting

import java.io.File

object DataStorage {
    fun storageDir(context: Context, storageLocation: StorageOption): File? = when (storageLocation) {
        StorageOption.INTERNAL -> context.filesDir
        StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)?.let { File(it, context.packageName) }
        else -> null
    }

    fun isUsingSdCardStorageButIsNotAvailable(storageLocation: StorageOption, context: Context): Boolean =
            storageLocation == StorageOption.EXTERNAL && StorageOption.sdCardFilesDir(context) == null

    @JvmStatic
    fun newsCacheFile(context: Context, storageLocation: StorageOption): File? {
        val dir = storageDir(context, storageLocation)

        if (dir == null) {
            RichieErrorReporting.addBreadcrumb("Could not get general data storage dir")
            return null
        }

        val newsCacheDir = File(dir, "NewsCache")

        // A failed mkdirs is logged, breadcrumbs record the path and free space, and null is
        // returned; the database file itself is not created here.
        if (!newsCacheDir.exists() && !newsCacheDir.mkdirs()) {
            Log.error { "Could not create news cache directory" }

            RichieErrorReporting.addBreadcrumb("Could not create news cache directory (path: ${newsCacheDir.absolutePath}")
            RichieErrorReporting.addBreadcrumb("Free space in storage dir: ${dir.freeSpace} bytes")

            return null
        }

        return File(newsCacheDir, "newscache.db")
    }

    fun maggioNewsDir(context: Context, storageLocation: StorageOption): File? = storageDir(context, storageLocation)?.let { File(it, "maggionews2") }
}
