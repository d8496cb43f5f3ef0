package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field carries both Gson and kotlinx.serialization names, so either library maps the same
 * snake_case JSON keys.
 */
@Serializable
class HttpAnalyticsConfiguration {

    /**
     * Arrays of events that should be sent for a specific event style.
     */
    var events: java.util.HashMap<String, Array<HttpAnalyticsEvent>>? = null

    /**
     * Event attributes requiring privacy policy consent.
     */
    @SerializedName("attributes_requiring_privacy_policy_consent_keys")
    @SerialName("attributes_requiring_privacy_policy_consent_keys")
    var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null

    /**
     * The parameters in this array will be used as defaults for every request.
     */
    @SerializedName("bound_parameters")
    @SerialName("bound_parameters")
    var boundParameters: Array<BoundParameter>? = null

    /**
     * Values are typed Any, so kotlinx.serialization needs a contextual serializer for them at
     * runtime.
     */
    @SerializedName("external")
    @SerialName("external")
    var external: Map<String, Map<String, @Contextual Any>>? = null

    /**
     * Returns a map in which the keys are the consent keys and the values are lists of attributes.
     * Every key maps to the event attributes that require its corresponding consent key
     */
    private fun getConsentKeysMap(): Map<String, List<String>> =
        attributesRequiringPrivacyPolicyConsentKeys
            ?.associate { it.key to it.attributes }
            ?: emptyMap()

    /**
     * Returns the list of event attributes that require knowing if the user has consented to a specific consent key.
     */
    fun attributesForConsentKey(key: String): List<String> {
        // An unknown key or a missing array gives an empty list; if two entries share a key, the
        // later entry's attributes win.
        return getConsentKeysMap()[key] ?: emptyList()
    }

    /**
     * Returns the list of consent keys required by all event attributes.
     */
    fun getConsentKeys() : List<String> = attributesRequiringPrivacyPolicyConsentKeys?.map { it.key }.orEmpty()
}
