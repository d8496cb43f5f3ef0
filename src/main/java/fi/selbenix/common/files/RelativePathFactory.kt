package fi.selbenix.common.files

import java.io.File

/**
 * Turns paths under [basePath] into paths relative to it and back, so stored paths survive a
 * move of the base folder.
 */
class RelativePathFactory(private val basePath: String) {
    /** The path relative to the base, or the path itself when it is not under the base. */
    fun relativePath(absolutePath: String): String {
        // The trailing separator keeps a sibling such as "/base2/x" from counting as under
        // "/base".
        val base = File(basePath).absolutePath + File.separator
        return if (absolutePath.startsWith(base)) absolutePath.substring(base.length) else absolutePath
    }

    /**
     * Absolute paths pass through unchanged, which matches what relativePath returns for paths
     * outside the base.
     */
    fun absolutePath(relativePath: String): String =
        if (File(relativePath).isAbsolute) relativePath else File(basePath, relativePath).absolutePath
}
