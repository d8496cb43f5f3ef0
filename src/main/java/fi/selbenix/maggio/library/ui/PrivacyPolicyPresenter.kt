/*
 * Decides when to show the privacy consent screen and opens the policy on request, both through
 * the shared fragment presenter. The consent object is read again from the provider on every
 * access, so it can be null; then the consent check just calls completion and showing the policy
 * does nothing.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

internal class PrivacyPolicyPresenter(private val fragmentPresenter: FragmentPresenter, private val fileName: String) :
    PrivacyPolicyPresenterInterface {

    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?
        get() = Provider.async?.privacyPolicyConsent?.get()

    /**
     * Completion runs at once if there is no consent object of the expected type, no choice is
     * pending, or a fragment is already on screen. Otherwise it is stored as the presenter's close
     * callback instead of being called here.
     */
    override fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit) {
        val consent = privacyPolicyConsent as? PrivacyPolicyConsent
        if (consent == null) {
            completion.invoke()
        } else if (!consent.needsConsentChoice) {
            completion.invoke()
        } else if (fragmentPresenter.isPresentingFragment) {
            completion.invoke()
        } else {
            fragmentPresenter.closeCallback = completion
            fragmentPresenter.presentModalFragment(
                PrivacyPolicyFragment.newInstance(fileName, false),
                "privacy consent"
            )
        }
    }

    override fun showPrivacyPolicy() {
        if (privacyPolicyConsent == null) {
            return
        }
        fragmentPresenter.pushFragment(
            PrivacyPolicyFragment.newInstance(fileName, false),
            "privacy consent"
        )
    }
}
