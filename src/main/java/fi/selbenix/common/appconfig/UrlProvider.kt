/*
 * Builds the HTTPS config endpoint URL and adds the app identifier, client version, build version
 * and device type as query parameters. configure must run before appconfigUrl is first read,
 * because the lazy builder reads the lateinit fields and throws
 * UninitializedPropertyAccessException if they are unset. The URL is built only once, so calling
 * configure after the first read leaves it unchanged.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.net.Uri
import fi.selbenix.common.R
import fi.selbenix.common.utils.AndroidVersionUtils
import java.net.URL

object UrlProvider {
    private lateinit var appIdentifier: String
    private lateinit var versionCode: String
    private lateinit var clientVersion: String
    private lateinit var deviceType: String

    private val appconfigUrlLazy = lazy {
        val builder = Uri.Builder()
            .scheme("https")
            .authority("configsource.example")
            .appendPath("config")
            .appendPath("v1")
            .appendQueryParameter("bundle_identifier", appIdentifier)
            .appendQueryParameter("client_version", clientVersion)
            .appendQueryParameter("build_version", versionCode)
            .appendQueryParameter("device_type", deviceType)

        URL(builder.build().toString())
    }

    val appconfigUrl: URL by appconfigUrlLazy

    fun configure(context: Context, appId: String) {
        appIdentifier = appId
        val packageInfo = AndroidVersionUtils.packageInfo(context)
        versionCode = packageInfo.versionCode.toString()
        clientVersion = packageInfo.versionName
        deviceType = context.getString(R.string.richiecommon_device_type)
    }
}
