/*
 * Describes one HTTP analytics request that can be read from JSON by Gson or by
 * kotlinx.serialization under the same snake_case keys. getOutputMode picks the body encoding from
 * which body field is set, and toString prints only parameters, method, url and headers.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class HttpAnalyticsEvent {
        open val body: String? = null
        @SerializedName("body_parameters") @SerialName("body_parameters") open val bodyParameters: java.util.HashMap<String, String>? = null
        @SerializedName("body_json") @SerialName("body_json") open val bodyJson: String? = null
        open val method: String? = null
        open val url: String? = null
        open val headers: java.util.HashMap<String, String>? = null
        @SerializedName("required_privacy_policy_consent_key") @SerialName("required_privacy_policy_consent_key") open val requiredPrivacyPolicyConsentKey: String? = null

    enum class OutputMode {
        TEXT,
        JSON,
        FORM
    }

    /**
     * Checks are ordered, so body beats bodyJson, which beats bodyParameters; with only bodyJson
     * and bodyParameters set, the result is JSON.
     */
    open fun getOutputMode(): OutputMode {
        if (this.body != null) {
            return OutputMode.TEXT
        } else if (this.bodyJson != null) {
            return OutputMode.JSON
        } else if (this.bodyParameters != null) {
            return OutputMode.FORM
        }

        // Reached when no body field is set.
        return OutputMode.TEXT
    }

    override fun toString(): String {
        return "HttpAnalyticsEvent{" +
                "bodyParameters=" + bodyParameters +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", headers=" + headers +
                '}'
    }
}
