package fi.selbenix.maggio.library.localnews

import java.io.File

/**
 * The local news merge function from its file in the asset pack; null when the file can't be read.
 */
class HardcodedFeedMergeFunction(private val filePath: String) {
    /**
     * Read from disk on every access, with nothing cached.
     */
    val function: String?
        get() = runCatching { File(filePath).readText() }.getOrNull()
}
