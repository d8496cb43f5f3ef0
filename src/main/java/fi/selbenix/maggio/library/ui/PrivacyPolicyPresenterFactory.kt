package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * Gives the privacy policy presenter of the config's privacy policy prompt, or null without one.
 */
object PrivacyPolicyPresenterFactory {
    fun privacyPolicyPresenter(
        fragmentPresenter: FragmentPresenter,
        appConfig: AppConfig?,
    ): PrivacyPolicyPresenterInterface? {
        // A missing level anywhere down to the prompt's file name gives null, so no consent dialog
        // is offered.
        val fileName = appConfig?.privacyPolicyConfiguration?.privacyPolicyPrompt?.fileName ?: return null
        return PrivacyPolicyPresenter(fragmentPresenter, fileName)
    }
}
