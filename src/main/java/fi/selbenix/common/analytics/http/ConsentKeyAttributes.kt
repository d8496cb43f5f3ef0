/*
 * Pairs a required privacy policy consent key with attribute names, readable by Gson and
 * kotlinx.serialization under the same JSON names.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsentKeyAttributes(
    @SerializedName("required_privacy_policy_consent_key")
    @SerialName("required_privacy_policy_consent_key")
    val key: String,
    @SerializedName("attributes")
    val attributes: List<String>,
)
