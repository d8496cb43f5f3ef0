package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Where downloaded data is kept: the app's internal files dir or its files dir on a removable SD card.
 */
enum class StorageOption(private val value: Int) {
    INTERNAL(0),
    EXTERNAL(1);

    fun integerValue(): Int = value

    companion object {
        @JvmStatic
        fun enumValue(value: Int): StorageOption = entries.firstOrNull { it.value == value } ?: INTERNAL

        /**
         * The app's files dir on the first mounted removable volume, or null when there is none.
         */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? =
            context.getExternalFilesDirs(null).firstOrNull { dir ->
                dir != null &&
                    Environment.isExternalStorageRemovable(dir) &&
                    Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED
            }

        @JvmStatic
        fun availableStorageOptions(context: Context): List<StorageOption> =
            if (sdCardFilesDir(context) != null) listOf(INTERNAL, EXTERNAL) else listOf(INTERNAL)
    }
}
