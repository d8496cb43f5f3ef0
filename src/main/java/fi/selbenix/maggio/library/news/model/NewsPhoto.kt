/*
 * Describes one news photo, read by Gson from snake_case JSON keys and passed between Android
 * components through Parcelize.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class NewsPhoto(
    @SerializedName("remote_url") val url: String,
    @SerializedName("caption") val caption: String?,
    @SerializedName("local_name") val localName: String?,
    @SerializedName("publisher_remote_url") val publisherUrl: String?,
    @SerializedName("required_by_html") val requiredByHtml: Boolean,
    @SerializedName("analytics_data") val analyticsData: String?,
    @SerializedName("scale_to_device_dimensions") val canScale: Boolean,
) : Parcelable {

    /**
     * Matches only the publisher URL or the local name; the remote url field is never compared.
     */
    fun matchesUrl(url: String): Boolean =
        (publisherUrl == url) || (url == localName)
}
