/*
 * Wraps one consent object as a no-argument function that returns that same instance on every
 * call.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

internal class ActivityLoggersConsentProvider(
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface,
) : () -> PrivacyPolicyConsentInterface {
    override fun invoke(): PrivacyPolicyConsentInterface = privacyPolicyConsent
}
