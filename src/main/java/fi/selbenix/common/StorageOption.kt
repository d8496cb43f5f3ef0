package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

/** Where the app keeps its downloads: the internal files folder or a removable SD card. */
enum class StorageOption(private val value: Int) {
    /**
     * enumValue maps these numbers back, so an entry's number must not change.
     */
    INTERNAL(0),
    EXTERNAL(1);

    fun integerValue(): Int = value

    companion object {
        /** An unknown value reads as INTERNAL. */
        @JvmStatic
        fun enumValue(value: Int): StorageOption = entries.firstOrNull { it.value == value } ?: INTERNAL

        @JvmStatic
        fun availableStorageOptions(context: Context): List<StorageOption> =
            if (sdCardFilesDir(context) != null) listOf(INTERNAL, EXTERNAL) else listOf(INTERNAL)

        /** The app's files folder on a mounted removable SD card, or null when there is none. */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? =
            context.getExternalFilesDirs(null).filterNotNull().firstOrNull {
                // A folder that these checks throw on counts as no SD card.
                tryCatch(logErrors = false) {
                    Environment.isExternalStorageRemovable(it) && Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED
                } ?: false
            }
    }
}
