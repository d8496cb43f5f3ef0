/*
 * Builds the SDK's paths under an editions folder, either in internal files or in a package-named
 * folder on external storage. Every path is null when that root is null.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * Where the Editions SDK keeps its files: catalogue databases, downloaded issues and covers.
 */
object DataStorage {
    private fun storageDir(context: Context, storageLocation: StorageOption): File? = when (storageLocation) {
        StorageOption.INTERNAL -> context.filesDir
        // A null sdCardFilesDir leaves the EXTERNAL root null.
        StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)?.let { File(it, context.packageName) }
    }

    private fun editionsDir(context: Context, storageLocation: StorageOption): File? =
        storageDir(context, storageLocation)?.let { File(it, "editions") }

    /**
     * Only this directory is created on demand, and it is null if it is not a directory and mkdirs
     * fails. The other methods return paths that may not exist yet.
     */
    @JvmStatic
    fun catalogDatabaseDir(context: Context, storageLocation: StorageOption): File? =
        editionsDir(context, storageLocation)?.let { File(it, "catalog") }?.takeIf { it.isDirectory || it.mkdirs() }

    @JvmStatic
    fun issuesJsonFile(context: Context, storageLocation: StorageOption): File? =
        editionsDir(context, storageLocation)?.let { File(it, "issues.json") }

    @JvmStatic
    fun issuesCacheDir(context: Context, storageLocation: StorageOption): File? =
        editionsDir(context, storageLocation)?.let { File(it, "issues") }

    /**
     * E.g. guid "abc" on INTERNAL gives filesDir/editions/issues/abc.
     */
    @JvmStatic
    fun issueDownloadDir(context: Context, storageLocation: StorageOption, guid: String): File? =
        issuesCacheDir(context, storageLocation)?.let { File(it, guid) }

    @JvmStatic
    fun editionsCoverCacheDir(context: Context, storageLocation: StorageOption): File? =
        editionsDir(context, storageLocation)?.let { File(it, "covers") }
}
