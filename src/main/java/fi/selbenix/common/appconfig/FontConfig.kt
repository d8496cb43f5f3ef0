package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

/**
 * A font of the app config: the base name of an asset pack font file and its size in sp.
 */
data class FontConfig(
    @SerializedName("name") val name: String,
    @SerializedName("size") val size: Float,
)
