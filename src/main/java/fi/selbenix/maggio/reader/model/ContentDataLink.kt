package fi.selbenix.maggio.reader.model

import com.google.gson.annotations.SerializedName

/**
 * A tappable area of a page that opens the given URL.
 */
data class ContentDataLink(
    @SerializedName("url") val url: String,
    @SerializedName("bounds") val bounds: ArrayList<Float>,
)
