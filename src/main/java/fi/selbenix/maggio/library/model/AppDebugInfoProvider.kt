/*
 * Builds a plain-text block of diagnostic attributes about the app, device, user and clock, one
 * "key: value" line per attribute. The constructor reads the display, push token and package
 * details once. Fields such as userToken, signedIn and accessLevelAnalytics are set from outside
 * and read on each appInfo call. appInfo threads an empty string through a fixed chain of inject
 * steps, each returning its input with lines appended, so the call order sets the line order.
 * Global attributes come from stored JSON and are parsed once, on first use.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.Display

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class AppDebugInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val appSetIdentifier: String?,
) {

    /**
     * These defaults stay in place when the package lookup throws or the package manager is null
     * during init.
     */
    var versionNumber: String = "unknown"
    var appName: String = "unknown"
    var applicationId: String = "unknown"
    var userToken: String = ""
    var signedIn: Boolean = false
    /**
     * S counts milliseconds, so six of them zero-pad: 123 ms prints as 000123. Init switches this
     * format to UTC.
     */
    private val timestampFormatDefault: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US)
    /**
     * This format is left in the default time zone, so TimestampLocalTZ carries the device's local
     * offset.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)
    val display: Display
    val firebaseInstanceId: String
    var accessLevelAnalytics: AccessLevelAnalytics? = null

    // Null when no global attributes are stored or they cannot be parsed.
    val globalAttributes: Map<String, Any>? by lazy {
        // Copies each top-level key with its raw value, so nested objects stay JSONObject or
        // JSONArray instances.
        try {
            val key = "global_attributes"
            val globalAttributesString: String? = AndroidVersionUtils.legacyPreferences(contextProvider()).getString(key, null)
            val result = mutableMapOf<String, Any>()
            if (globalAttributesString != null) {
                val jsonObject = JSONObject(globalAttributesString)
                for (keyItem in jsonObject.keys()) {
                    val value = jsonObject.get(keyItem)
                    result[keyItem] = value
                }
                // A stored empty object {} yields an empty map rather than null.
                result
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    init {
        val context = contextProvider()
        // The !! makes construction throw when no display is returned.
        display = AndroidVersionUtils.display(context)!!
        firebaseInstanceId =
            AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown") ?: "unknown"
        // Only NameNotFoundException is caught; any other exception leaves the constructor.
        try {
            val packageManager: PackageManager? = context.packageManager
            if (packageManager != null) {
                versionNumber = AndroidVersionUtils.packageInfo(context).versionName
                appName = packageManager.getApplicationLabel(AndroidVersionUtils.applicationInfo(context)).toString()
            }
            applicationId = context.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Key OSVersion with value 14 gives "OSVersion: 14\n". Values are not escaped, so a newline
     * inside a value splits the entry across lines.
     */
    private fun addAttribute(appData: String, key: String, value: Any): String =
        appData + "$key: $value" + "\n"

    private fun injectAppInfo(appInfo: String): String {
        val modified = addAttribute(appInfo, "AppName", appName)
        val modified2 = addAttribute(modified, "Version", versionNumber)
        val modified3 = addAttribute(modified2, "BundleID", applicationId)
        val modified4 = addAttribute(modified3, "UserAgent", userAgent)
        return modified4
    }

    private fun injectAppSetInfo(appInfo: String): String {
        // The line is added only when an identifier was supplied.
        return appSetIdentifier
            ?.let { addAttribute(appInfo, "AppSetIdentifier", it) }
            ?: appInfo
    }

    private fun injectDeviceInfo(appInfo: String): String {
        // Reads the system resources' metrics, so a width of 1080 and a height of 2400 give
        // 1080x2400.
        val systemMetricsWidth = Resources.getSystem().displayMetrics.widthPixels.toString()
        val systemMetricsHeight = Resources.getSystem().displayMetrics.heightPixels.toString()
        val resolution = systemMetricsWidth + "x" + systemMetricsHeight
        val modified = addAttribute(appInfo, "SCREEN_RESOLUTION", resolution)

        val diskTotalValue = DiskUtils.totalSpace()
        val modified2 = addAttribute(modified, "DISK_TOTAL_MB", diskTotalValue)

        val diskFreeValue = DiskUtils.freeSpace()
        val modified3 = addAttribute(modified2, "DISK_FREE_MB", diskFreeValue)

        val diskUsedValue = DiskUtils.usedSpace()
        val modified4 = addAttribute(modified3, "DISK_USED_MB", diskUsedValue)
        return modified4
    }

    private fun injectExternalAttributes(appInfo: String): String {
        val modified = addAttribute(appInfo, "RichieDeviceIdentifier", userToken)

        // This is re-read from preferences on every call, so a later change appears without
        // rebuilding this object.
        val externalUserId = AndroidVersionUtils.legacyPreferences(contextProvider())
            .getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)
        val modified2 = externalUserId?.let { addAttribute(modified, "PublisherExternalUserId", externalUserId) } ?: modified

        // AccessLevel is added only once accessLevelAnalytics has been assigned.
        return accessLevelAnalytics?.let {
            addAttribute(modified2, "AccessLevel", it.accessLevel().analyticsValue)
        } ?: modified2
    }

    private fun injectGlobalAttributes(appInfo: String): String {
        var result = appInfo
        // Reading the lazy property here triggers the one-time parse on the first call, so later
        // changes to the stored JSON are not seen.
        if (globalAttributes != null) {
            for (entry in globalAttributes!!.entries) {
                result = addAttribute(result, entry.key, entry.value)
            }
        }
        return result
    }

    private fun injectOrientation(appInfo: String): String {
        // Computed on each call from the display obtained in init.
        val orientationFromResolution = AnalyticsUtils.getOrientationFromResolution(display)
        val deviceOrientation = AnalyticsUtils.getAnalyticsOrientation(orientationFromResolution)
        return addAttribute(appInfo, "Orientation", deviceOrientation)
    }

    private fun injectSignedInStatus(appInfo: String): String {
        return addAttribute(appInfo, "UserIsSignedIn", signedIn)
    }

    private fun injectSystemInfo(appInfo: String): String {
        val systemVersion = Build.VERSION.RELEASE
        var modified = addAttribute(appInfo, "OSVersion", systemVersion)
        modified = addAttribute(modified, "IsAndroid", true)
        modified = addAttribute(modified, "FirebaseInstanceId", firebaseInstanceId)
        return modified
    }

    private fun injectTimestamp(appInfo: String): String {
        // A single Date feeds both formats, so the two timestamps name the same instant.
        val currentTimestamp = Date()
        val timestampDefault = timestampFormatDefault.format(currentTimestamp)
        val modified = addAttribute(appInfo, "Timestamp", timestampDefault)

        val timestampTZ = timestampFormatRFC3339.format(currentTimestamp)
        val modified2 = addAttribute(modified, "TimestampLocalTZ", timestampTZ)

        return modified2
    }

    /**
     * Output begins with the optional AppSetIdentifier and the stored global attributes, followed
     * by orientation, timestamp, system, sign-in, external, app and device lines. Nothing
     * deduplicates keys, so a global attribute can share its name with a later line.
     */
    fun appInfo(): String {
        var result = ""
        result = injectAppSetInfo(result)
        result = injectGlobalAttributes(result)
        result = injectOrientation(result)
        result = injectTimestamp(result)
        result = injectSystemInfo(result)
        result = injectSignedInStatus(result)
        result = injectExternalAttributes(result)
        result = injectAppInfo(result)
        result = injectDeviceInfo(result)

        return result
    }
}
