package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

/** A font from the asset pack by its base name, and its size in sp. */
data class FontConfig(
    @SerializedName("name") val name: String,
    @SerializedName("size") val size: Float,
)
