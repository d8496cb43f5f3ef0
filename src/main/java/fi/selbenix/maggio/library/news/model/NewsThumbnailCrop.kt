/*
 * Stores a thumbnail crop center as two floats, mapped by Gson from JSON and parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class NewsThumbnailCrop(
    @SerializedName("center_x") val centerX: Float,
    @SerializedName("center_y") val centerY: Float
) : Parcelable
