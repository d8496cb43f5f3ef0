package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * A button of an extra settings group: it opens an HTML asset or a URL, or deletes the account.
 */
data class SettingsViewButton(
    @SerializedName("type") private val servedType: Type?,
    @SerializedName("title") val title: String,
    @SerializedName("asset") val asset: String?,
    @SerializedName("url") val url: String?,
    @SerializedName("url_template") val urlTemplate: String?,
    @SerializedName("logged_in_only") val loggedInOnly: Boolean,
) {
    // Gson leaves a type that this code does not know null: it is read as UNKNOWN.
    val type: Type
        get() = servedType ?: Type.UNKNOWN

    /**
     * Constant names map to the served "type" strings. Any other string reaches the type getter as
     * null.
     */
    enum class Type {
        @SerializedName("html_asset") HTML_ASSET,
        @SerializedName("external_url") EXTERNAL_URL,
        @SerializedName("delete_account") DELETE_ACCOUNT,
        /**
         * Also what a missing or unrecognised served type becomes through the type getter.
         */
        @SerializedName("unknown") UNKNOWN,
    }
}
