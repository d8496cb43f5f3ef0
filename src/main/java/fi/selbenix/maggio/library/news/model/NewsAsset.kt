/*
 * Holds one news asset's remote URL and local name, read from JSON by Gson and parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class NewsAsset(
    @SerializedName("remote_url") val url: String,
    @SerializedName("local_name") val localName: String
) : Parcelable
