/*
 * Records the first-launch analytics event once, using a preferences flag to skip it on later
 * launches.
 */
package fi.selbenix.maggio.library.event

import android.content.SharedPreferences
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventKeys

private const val FIRST_LAUNCH_REGISTERED_KEY = "first_launch_registered"

/**
 * Writes the first-launch event once per installation.
 */
fun registerFirstLaunchIfNeeded(preferences: SharedPreferences) {
    if (preferences.getBoolean(FIRST_LAUNCH_REGISTERED_KEY, false)) {
        return
    }
    LibraryAnalytics.write(Event.create(LibraryEventKeys.EVENT_FIRST_LAUNCH))
    // The flag is set only after the event is written, and apply saves it asynchronously.
    preferences.edit().putBoolean(FIRST_LAUNCH_REGISTERED_KEY, true).apply()
}
