package fi.selbenix.common.privacypolicy

/** The user's privacy policy consent: the keys of what they accepted. */
interface PrivacyPolicyConsentInterface {
    fun hasPrivacyConsentForKey(key: String): Boolean

    fun getAcceptedKeys(): Set<String>

    fun addListener(listener: PrivacyPolicyConsentListener)
}

interface PrivacyPolicyConsentListener {
    fun onAcceptedKeysChanged(acceptedKeys: Set<String>)
}
