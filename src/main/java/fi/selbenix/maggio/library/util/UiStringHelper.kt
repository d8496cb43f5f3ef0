package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R

/**
 * Only null falls back to the app's string; an empty configured title is used as it is.
 */
object UiStringHelper {
    /**
     * The app config's sign-in title, else the app's own.
     */
    fun getSignInTitle(localeContext: LocaleContext, userProfile: UserProfile): String =
        userProfile.appConfig?.signInTitle ?: localeContext.getString(R.string.ui_sign_in_button_title)
}
