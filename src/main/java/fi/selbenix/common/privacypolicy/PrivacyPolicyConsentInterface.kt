package fi.selbenix.common.privacypolicy

/** The user's privacy policy consent: the keys of what they accepted. */
interface PrivacyPolicyConsentInterface {
    /** The IAB TCF consent string, empty before a choice. */
    val iabString: String

    /** The US privacy (CCPA) string, empty before a choice. */
    val usString: String

    fun hasPrivacyConsentForKey(key: String): Boolean

    fun getAcceptedKeys(): List<String>

    fun addListener(listener: PrivacyPolicyConsentListener)
}

/** Hears each change of the consent: the IAB and US privacy strings and the accepted keys. */
interface PrivacyPolicyConsentListener {
    /**
     * Each call carries the whole new state, not only the part that changed.
     */
    fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>)
}
