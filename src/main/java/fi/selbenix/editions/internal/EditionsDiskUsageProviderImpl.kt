/*
 * Reports the disk space used by downloaded editions under the issues cache folder, either for one
 * edition or in total. Each query scans folders on the background executor and delivers the byte
 * count to the callback through the main-thread executor, so callers get the answer
 * asynchronously. A missing cache folder or edition yields 0.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocation: StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : EditionsDiskUsageProvider {
    /**
     * Returns the absolute paths of the direct subfolders only; a null, missing or unlistable
     * folder gives an empty list.
     */
    private fun onDiskEditionPaths(editionCachePath: File?): List<String> {
        return editionCachePath?.let { baseFolder ->
            if (!baseFolder.exists())
                return@let null

            val contents = baseFolder.listFiles()
                ?: return@let null

            contents.filter { file -> file.isDirectory }
                .map { file -> file.absolutePath }
        } ?: emptyList()
    }

    override fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            val baseFolder = DataStorage.issuesCacheDir(context, storageLocation)
            if (baseFolder != null) {
                // An edition matches when its UUID text appears anywhere in a subfolder path; the
                // first match wins.
                onDiskEditionPaths(baseFolder)
                    .firstOrNull { filePath -> filePath.contains(editionId.toString()) }
                    ?.let { path ->
                        val byteCount = Helpers.getFolderSize(File(path))
                        mainThreadExecutor.execute {
                            callback(byteCount)
                        }
                    } ?: run {
                    mainThreadExecutor.execute {
                        callback(0)
                    } // Edition is not downloaded on disk
                }
            } else {
                mainThreadExecutor.execute {
                    callback(0)
                }
            }
        }
    }

    override fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            val baseFolder = DataStorage.issuesCacheDir(context, storageLocation)
            if (baseFolder != null) {
                // The total is measured on the whole cache folder rather than summed from
                // onDiskEditionPaths.
                val folderSize = Helpers.getFolderSize(baseFolder)
                mainThreadExecutor.execute {
                    callback(folderSize)
                }
            } else {
                mainThreadExecutor.execute {
                    callback(0)
                }
            }
        }
    }
}
