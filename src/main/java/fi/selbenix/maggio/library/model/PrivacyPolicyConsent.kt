package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

/**
 * The user's choice on the privacy policy that the app config prompts for, kept in the preferences.
 * A prompt of a new version asks again.
 */
class PrivacyPolicyConsent(
    private val prompt: PrivacyPolicyPrompt,
    private val preferences: SharedPreferences,
) : PrivacyPolicyConsentInterface {
    /**
     * Empty, never null, before any choice is saved.
     */
    override val iabString: String
        get() = preferences.getString(IAB_STRING_KEY, null) ?: ""

    override val usString: String
        get() = preferences.getString(US_STRING_KEY, null) ?: ""

    /**
     * With nothing stored, the default -1 differs from any prompt version other than -1, so a
     * choice is needed.
     */
    val needsConsentChoice: Boolean
        get() = preferences.getInt(VERSION_KEY, -1) != prompt.version

    override fun hasPrivacyConsentForKey(key: String): Boolean = key in getAcceptedKeys()

    /**
     * Sorted, because the stored set has no fixed order. Empty before any choice is saved.
     */
    override fun getAcceptedKeys(): List<String> =
        preferences.getStringSet(ACCEPTED_KEYS_KEY, null)?.sorted() ?: emptyList()

    /**
     * Added to the list shared by every instance.
     */
    override fun addListener(listener: PrivacyPolicyConsentListener) {
        listeners.add(listener)
    }

    fun setConsent(iabString: String, usString: String, acceptedKeys: List<String>) {
        // Version and choices go in one edit, so a read does not see a new version with old
        // strings.
        preferences.edit()
            .putInt(VERSION_KEY, prompt.version)
            .putString(IAB_STRING_KEY, iabString)
            .putString(US_STRING_KEY, usString)
            .putStringSet(ACCEPTED_KEYS_KEY, acceptedKeys.toSet())
            .apply()
        // Listeners get the list as given, with duplicates and order kept, not the stored set.
        listeners.forEach { it.onPrivacyPolicyChanged(iabString, usString, acceptedKeys) }
    }

    private companion object {
        /** Shared by the instances that each config update makes, so a listener hears the choices made on any of them. */
        val listeners = mutableListOf<PrivacyPolicyConsentListener>()

        const val VERSION_KEY = "privacy_policy_consent_version"
        const val IAB_STRING_KEY = "privacy_policy_consent_iab_string"
        const val US_STRING_KEY = "privacy_policy_consent_us_string"
        const val ACCEPTED_KEYS_KEY = "privacy_policy_consent_accepted_keys"
    }
}

/**
 * Null when the app config prompts for no privacy policy; an external CMP is set up by its own module.
 */
fun createPrivacyPolicyConsent(
    privacyPolicyConfiguration: PrivacyPolicyConfiguration?,
    externalCmpConfig: CmpConfig?,
    context: Context,
    preferences: SharedPreferences,
): PrivacyPolicyConsentInterface? =
    privacyPolicyConfiguration?.privacyPolicyPrompt?.let { PrivacyPolicyConsent(it, preferences) }
