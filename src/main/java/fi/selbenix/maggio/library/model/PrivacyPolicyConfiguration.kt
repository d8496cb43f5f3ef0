/*
 * Gson model holding the privacy policy prompt, which may be absent.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyConfiguration(
    @field:SerializedName("prompt") val privacyPolicyPrompt: PrivacyPolicyPrompt?,
)
