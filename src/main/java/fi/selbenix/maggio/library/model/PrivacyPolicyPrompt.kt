/*
 * Maps a Gson-parsed privacy policy prompt whose title and button text are private and reachable
 * only through the consent UI config.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyPrompt(
    @field:SerializedName("title") private val title: String,
    @field:SerializedName("change_button_title") private val changeButtonTitle: String,
    @field:SerializedName("file_name") val fileName: String,
    @field:SerializedName("version") val version: Int
) {
    /**
     * A new config object is built on every read.
     */
    val consentUIConfig: PrivacyPolicyChangeConsentUIConfig
        get() = PrivacyPolicyChangeConsentUIConfig(title, changeButtonTitle)
}
