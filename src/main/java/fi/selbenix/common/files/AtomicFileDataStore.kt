package fi.selbenix.common.files

import android.util.AtomicFile
import fi.selbenix.common.tryCatch
import java.io.File

/**
 * Keeps data in one file that a write replaces as a whole, so a crash never leaves half of it.
 */
class AtomicFileDataStore(file: File) {
    private val atomicFile = AtomicFile(file)

    /**
     * Null when the file is missing or cannot be read; those errors are not logged.
     */
    @Synchronized
    fun read(): ByteArray? = tryCatch(logErrors = false) { atomicFile.readFully() }

    @Synchronized
    fun write(data: ByteArray): Boolean {
        atomicFile.baseFile.parentFile?.mkdirs()
        val stream = tryCatch { atomicFile.startWrite() } ?: return false
        // On any failure the new file is discarded and the previous content stays.
        return tryCatch {
            stream.write(data)
            atomicFile.finishWrite(stream)
            true
        } ?: false.also { atomicFile.failWrite(stream) }
    }
}
