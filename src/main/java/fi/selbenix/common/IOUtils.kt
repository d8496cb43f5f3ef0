/*
 * Deletes folders, logging a warning instead of failing. The background variant queues the
 * deletion on the single file system thread.
 */
package fi.selbenix.common

import java.io.File

object IOUtils {
    fun interface DeleteCompletion {
        fun onDeletionCompleted()
    }

    @JvmStatic
    fun deleteDirQuietly(dir: File) {
        if (!Helpers.deleteDirectory(dir)) Log.warn("Could not delete $dir")
    }

    @JvmStatic
    fun deleteDirQuietlyInBackground(dir: File, completion: DeleteCompletion?) {
        ExecutorPool.fsExecutor.execute {
            deleteDirQuietly(dir)
            // The completion runs on the main thread even when the deletion failed.
            if (completion != null) ExecutorPool.uiExecutor.execute { completion.onDeletionCompleted() }
        }
    }
}
