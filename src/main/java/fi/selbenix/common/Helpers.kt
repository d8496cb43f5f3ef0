/*
 * Static helpers for files, Java serialization, hashing, time and display size conversions. The
 * file and serialization helpers run their work inside tryCatch, and callers get false or null
 * when it yields no result. The display helpers read the context's current DisplayMetrics.
 */
package fi.selbenix.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.TypedValue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.security.MessageDigest
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONObject

object Helpers {
    @JvmStatic
    fun deleteDirectory(dir: File): Boolean {
        // A folder that doesn't exist already counts as deleted.
        if (!dir.exists()) return true
        return dir.deleteRecursively()
    }

    @JvmStatic
    fun copyFile(source: File, destination: File): Boolean = tryCatch {
        // Missing parent folders are created first, and an existing destination is overwritten.
        destination.parentFile?.mkdirs()
        source.copyTo(destination, overwrite = true)
        true
    } ?: false

    @JvmStatic
    fun loadBytesFromDisk(file: File): ByteArray? = tryCatch(logErrors = false) { file.readBytes() }

    @JvmStatic
    fun loadStringFromDisk(file: File): String? = loadBytesFromDisk(file)?.toString(Charsets.UTF_8)

    @JvmStatic
    fun saveBytesToDisk(file: File, bytes: ByteArray): Boolean = tryCatch {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        true
    } ?: false

    @JvmStatic
    fun saveStringToDisk(file: File, string: String): Boolean = saveBytesToDisk(file, string.toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun loadJsonObject(file: File): JSONObject? = loadStringFromDisk(file)?.let { tryCatch { JSONObject(it) } }

    @JvmStatic
    fun getFolderSize(folder: File): Long = folder.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    @JvmStatic
    fun serialize(value: Serializable): ByteArray? = tryCatch {
        // use closes the ObjectOutputStream before toByteArray reads the bytes, which flushes its
        // buffer into the byte stream; read any earlier, the bytes could be incomplete.
        ByteArrayOutputStream().also { bytes -> ObjectOutputStream(bytes).use { it.writeObject(value) } }.toByteArray()
    }

    @JvmStatic
    fun deserialize(bytes: ByteArray): Any? = tryCatch { ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } }

    /** Lower-case hex of the SHA-256 of the UTF-8 bytes of [string]. */
    @JvmStatic
    fun sha256Hash(string: String): String =
        MessageDigest.getInstance("SHA-256").digest(string.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Gives fractional seconds since the epoch; for example, 1500 ms gives 1.5.
     */
    @JvmStatic
    fun getDateAsSeconds(): Double = System.currentTimeMillis() / 1000.0

    /**
     * coerceIn throws IllegalArgumentException when min is greater than max.
     */
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Int): Float = convertDpToPixels(context, dp.toFloat())

    /**
     * Example: 300 px at density 2.0 gives 150 dp.
     */
    @JvmStatic
    fun convertPixelsToDp(context: Context, px: Float): Float = px / context.resources.displayMetrics.density

    @JvmStatic
    fun convertPixelsToDp(context: Context, px: Int): Float = convertPixelsToDp(context, px.toFloat())

    @JvmStatic
    fun getDisplayDpiScale(context: Context): Float = context.resources.displayMetrics.density

    /**
     * The density is rounded up and held to 1..3. For example, 0.75 gives 1, 2.625 gives 3, and
     * 3.5 rounds up to 4 and is clamped to 3.
     */
    @JvmStatic
    fun getDisplayDpiScaleCeiled(context: Context): Int = clamp(ceil(getDisplayDpiScale(context).toDouble()).toInt(), 1, 3)

    @JvmStatic
    fun getDeviceDpi(context: Context): Int = context.resources.displayMetrics.densityDpi

    /**
     * Width and height follow the current orientation, so they swap when the device turns.
     */
    @JvmStatic
    fun getDisplayResolution(context: Context): IntSize =
        context.resources.displayMetrics.let { IntSize(it.widthPixels, it.heightPixels) }

    /** The longer side of the display in dp, as the side of a square. */
    @JvmStatic
    fun getSquaredMaxDisplayResolutionDP(context: Context): Int =
        getDisplayResolution(context).let { convertPixelsToDp(context, max(it.width, it.height)).toInt() }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that take the default category, which are the ones
     * an implicit startActivity could reach.
     */
    @JvmStatic
    fun isIntentAvailable(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
}
