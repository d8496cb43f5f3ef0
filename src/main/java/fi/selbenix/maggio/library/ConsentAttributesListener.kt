/*
 * Maps a privacy-policy consent change to one analytics attribute, ignoring both the IAB and US
 * strings.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

class ConsentAttributesListener : PrivacyPolicyConsentListener {
    override fun onPrivacyPolicyChanged(
        iabString: String,
        usString: String,
        acceptedKeys: List<String>,
    ) {
        // CCPAOptOut is true only when no keys were accepted, and a single accepted key makes it
        // false.
        LibraryAnalytics.addExternalAttributes(
            mapOf(
                Pair(
                    "CCPAOptOut",
                    acceptedKeys.isEmpty(),
                ),
            ),
        )
    }
}
