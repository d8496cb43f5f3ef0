/*
 * Writes, reads and deletes the cached list response as one file; a failed save is only logged.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import java.io.File

/**
 * Keeps the list API's raw response in one file.
 */
class ListAPICacheFile(private val file: File) : ListAPICachePersistence {
    override fun save(data: String) {
        try {
            // Missing parent directories would make the first write fail.
            file.parentFile?.mkdirs()
            file.writeText(data)
        } catch (e: Exception) {
            Log.warn(e)
        }
    }

    override fun delete() {
        file.delete()
    }

    override fun read(): String? = if (file.exists()) file.readText() else null
}
