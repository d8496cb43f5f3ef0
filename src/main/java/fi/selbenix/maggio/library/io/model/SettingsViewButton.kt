package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/** A button of an extra settings group; a type this app does not know reads as [Type.UNKNOWN]. */
data class SettingsViewButton(
    @SerializedName("title") val title: String,
    @SerializedName("type") private val rawType: String?,
    @SerializedName("asset") val asset: String?,
    @SerializedName("url") val url: String?,
    @SerializedName("url_template") val urlTemplate: String?,
    @SerializedName("logged_in_only") val loggedInOnly: Boolean = false,
) {
    enum class Type(val value: String?) {
        HTML_ASSET("html_asset"), EXTERNAL_URL("external_url"), DELETE_ACCOUNT("delete_account"), UNKNOWN(null)
    }

    val type: Type
        get() = Type.entries.firstOrNull { it.value == rawType } ?: Type.UNKNOWN
}
