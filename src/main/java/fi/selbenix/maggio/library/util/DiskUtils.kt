/*
 * Reports free, total and used space in whole megabytes, either for the data directory's
 * filesystem or for external storage. Each call reads a fresh StatFs snapshot.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

@Suppress("DEPRECATION")
object DiskUtils {
    private const val MEGABYTE = 1024L * 1024L

    private fun getStats(external: Boolean): StatFs {
        // When not external, this measures the data directory's filesystem, where app data is stored.
        val path = if (external) Environment.getExternalStorageDirectory().absolutePath else Environment.getDataDirectory().absolutePath
        return StatFs(path)
    }

    fun freeSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        // The block count is widened to Long before multiplying so the byte product cannot
        // overflow Int. For example, 262144 blocks of 4096 bytes is 1073741824 bytes, which is
        // 1024 MB. Integer division truncates any partial megabyte.
        return ((stats.availableBlocks.toLong() * stats.blockSize) / MEGABYTE).toInt()
    }

    fun totalSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        return ((stats.blockCount.toLong() * stats.blockSize) / MEGABYTE).toInt()
    }

    fun usedSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        // Used bytes are total bytes minus available bytes, and the result is divided only once.
        // Because of that, the result can differ by one from totalSpace() minus freeSpace(), which
        // truncates each value separately.
        val usedBytes = (stats.blockCount.toLong() * stats.blockSize) - (stats.availableBlocks.toLong() * stats.blockSize)
        return (usedBytes / MEGABYTE).toInt()
    }
}
