/*
 * Frees disk space by deleting everything beside the current asset pack's folder except that
 * folder and its manifest file, working on the shared filesystem executor. Errors are caught and
 * logged. Nothing is scheduled when there is no current pack.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.File
import java.util.concurrent.Executor

/**
 * Removes asset pack directories and manifest files that do not belong to the current asset pack.
 */
internal class OldAssetPackCleaner {

    private val fsExecutor: Executor = ExecutorPool.fsExecutor

    fun cleanOtherAssetPacks(currentAssetPack: AssetPack?) {
        // A null pack or assetsDir returns before any task is queued, so nothing is deleted.
        val currAssetDir = currentAssetPack?.assetsDir ?: return

        fsExecutor.execute {
            try {
                val currentDir = File(currAssetDir)
                val currentDirName = currentDir.name
                val parent = currentDir.parentFile ?: return@execute
                // A missing parent or an unreadable listing ends the task quietly.
                val files = parent.listFiles() ?: return@execute

                // Example: with the current folder "abc-assets", the loop keeps "abc-assets" and
                // the file "abc" and removes everything else, such as "xyz-assets" and "xyz".
                for (rmFile in files) {
                    val fileName = rmFile.name
                    if (rmFile.isDirectory) {
                        if (fileName != currentDirName) {
                            Helpers.deleteDirectory(rmFile)
                        }
                    } else {
                        // Keep the manifest file whose assets directory is the current one
                        if ("$fileName-assets" != currentDirName) {
                            rmFile.delete()
                        }
                    }
                }
            } catch (t: Exception) {
                Log.error("Unable to clean old asset packs: $t")
            }
        }
    }
}
