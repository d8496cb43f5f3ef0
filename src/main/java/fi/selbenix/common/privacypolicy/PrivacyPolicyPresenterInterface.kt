package fi.selbenix.common.privacypolicy

import android.view.View

/** Shows the privacy policy, and the consent dialog when the user still has to choose. */
interface PrivacyPolicyPresenterInterface {
    /**
     * Takes a callback because the dialog may be shown asynchronously.
     */
    fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit)

    fun showPrivacyPolicy()
}

/** A consent management platform of a separate module, loaded by class name. */
interface ExternalCmp {
    val id: String
}

/** Lets an external CMP put its own views over the app. */
interface CmpPresentationHelper {
    /**
     * Each view passed here stays over the app until it is passed to removeView.
     */
    fun showView(view: View)

    fun removeView(view: View)
}
