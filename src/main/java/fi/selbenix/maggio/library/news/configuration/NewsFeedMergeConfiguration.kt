/*
 * Holds JSON-mapped, parcelable settings for merging news feeds: a function asset name, the source
 * URLs and an optional timeout.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.net.URL

import kotlinx.parcelize.Parcelize

@Parcelize
data class NewsFeedMergeConfiguration(
    @SerializedName("function_asset")
    val functionAsset: String,
    @SerializedName("timeout")
    val _timeout: Int?,
    @SerializedName("urls")
    val urls: List<URL>
) : Parcelable {

    /**
     * Falls back to 5 when the JSON omits timeout or sets it to null.
     */
    val timeout: Int
        get() = _timeout ?: 5

}
