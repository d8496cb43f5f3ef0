package fi.selbenix.common

import android.content.Context
import android.os.StatFs
import java.io.File

internal fun cacheDir(context: Context, name: String): File = File(context.cacheDir, name)

/** The cache folder of Picasso's own downloader, left behind by earlier versions. */
internal fun legacyCacheDir(context: Context): File = File(context.cacheDir, "picasso-cache")

/** 2% of the space of the file system that holds this folder, between 5 MB and 50 MB. */
internal fun File.calculateDiskCacheSize(): Long {
    // Example: a 100 MB file system gives 2 MB, raised to 5 MB; if the size cannot be read, 0 also
    // becomes 5 MB.
    val size = tryCatch { ensureDir().let { StatFs(it.absolutePath).let { stat -> stat.blockCountLong * stat.blockSizeLong } / 50 } } ?: 0L
    return size.coerceIn(5L * 1024 * 1024, 50L * 1024 * 1024)
}

private fun File.ensureDir(): File = apply { mkdirs() }
