package fi.selbenix.maggio.reader

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import java.io.File

/**
 * How far a library issue has come: what is being downloaded from where, and whether the
 * download and the unpacking are done. It is kept in the directory.
 */
class LoadState(
    val archiveUrl: String,
    val metadataUrl: String,
    val archiveVersion: Int,
    val metadataVersion: Int,
    val variantName: String?,
) {
    var expectedArchiveLength: Long = -1
    var isDoneDownloading = false
    var isDoneProcessing = false

    @Transient
    var currentDownloadSpeed: Double = 0.0

    fun save(file: File): Boolean = Helpers.saveStringToDisk(file, Gson().toJson(this))

    companion object {
        @JvmStatic
        fun load(file: File): LoadState? =
            if (file.exists()) Gson().fromJson(Helpers.loadStringFromDisk(file) ?: throw IllegalStateException("Cannot read $file"), LoadState::class.java)
            else null
    }
}
