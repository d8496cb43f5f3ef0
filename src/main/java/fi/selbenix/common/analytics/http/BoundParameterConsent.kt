/*
 * Picks a context value according to privacy consent. fromConfig builds an instance from a Gson
 * object, and injectIntoContext then stores one of two configured values under the parameter name,
 * depending on whether consent is held for the consent key.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonObject

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

internal class BoundParameterConsent(
    private val name: String,
    private val consentKey: String,
    private val valueIfConsent: Any,
    private val valueIfNoConsent: Any
) : BoundParameter {
    override fun injectIntoContext(
        context: MutableMap<String, Any>,
        privacyPolicyConsent: PrivacyPolicyConsentInterface
    ) {
        // Both branches overwrite any existing entry under the same name.
        if (privacyPolicyConsent.hasPrivacyConsentForKey(consentKey)) {
            context[name] = valueIfConsent
        } else {
            context[name] = valueIfNoConsent
        }
    }

    companion object {
        fun fromConfig(jsonObject: JsonObject): BoundParameterConsent? {
            // If a field is absent, fromConfig returns null rather than throwing; consent_key and
            // both values sit inside the nested value object.
            val name = jsonObject["parameter"]?.asString ?: return null
            val value = jsonObject["value"]?.asJsonObject ?: return null
            val consentKey = value["consent_key"]?.asString ?: return null
            val ifConsent = value["if_consent_given"] ?: return null
            val ifNoConsent = value["if_consent_not_given"] ?: return null

            return BoundParameterConsent(name, consentKey, ifConsent, ifNoConsent)
        }
    }
}
