/*
 * Exposes one consent object as a no-argument function that hands back that same instance on each
 * call.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

internal class PrivacyPolicyConsentProvider(
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface,
) : () -> PrivacyPolicyConsentInterface {
    override fun invoke(): PrivacyPolicyConsentInterface = privacyPolicyConsent
}
