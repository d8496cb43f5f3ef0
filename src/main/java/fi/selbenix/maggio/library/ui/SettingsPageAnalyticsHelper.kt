/*
 * Writes one analytics event per settings page action through LibraryAnalytics, each call creating
 * a new event with a fixed name and writing it at once.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * The analytics events of the settings page.
 */
object SettingsPageAnalyticsHelper {
    fun onUserOpenedSettings() = LibraryAnalytics.write(Event.create("Settings: opened"))

    fun onUserTouchedLoginButton() = LibraryAnalytics.write(Event.create("Settings: login tapped"))

    fun onUserTouchedLogoutButton() = LibraryAnalytics.write(Event.create("Settings: logout tapped"))

    fun onPrivacyPolicyConsentButtonTapped() =
        LibraryAnalytics.write(Event.create("Settings: privacy policy consent tapped"))
}
