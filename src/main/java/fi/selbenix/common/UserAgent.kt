/*
 * Builds a user agent string from the app's package name, its version name and the device.
 */
package fi.selbenix.common

import android.content.Context
import android.os.Build
import fi.selbenix.common.utils.AndroidVersionUtils

object UserAgent {
    /**
     * "<package>/<version> (Android <release>; <model>)", for example
     * "fi.keskihame/1.2 (Android 15; Pixel 8)".
     */
    fun getUserAgent(context: Context): String {
        // A version name that is null or can't be read becomes "0".
        val version = tryCatch { AndroidVersionUtils.packageInfo(context).versionName } ?: "0"
        return "${context.packageName}/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }
}
