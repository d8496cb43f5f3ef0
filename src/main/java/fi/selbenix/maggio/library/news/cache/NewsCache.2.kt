package fi.selbenix.maggio.library.news.cache

import android.content.SharedPreferences

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.getDate
import fi.selbenix.common.putDate
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Vacuums the news cache in the background if [preferences] indicate that it hasn't been done in a day.
 */
internal fun vacuumNewsCache(preferences: SharedPreferences) {
    val key = "lastvacuumcachedate"
    val lastVacuumTimestamp = preferences.getDate(key)
    // A missing date counts as 0, so the first run always vacuums.
    val shouldVacuum = (Date().time - (lastVacuumTimestamp?.time ?: 0)) > TimeUnit.HOURS.toMillis(24)
    if (shouldVacuum) {
        Log.debug { "Vacuuming news cache" }
        // The date is saved before the vacuum runs, so a vacuum that fails or never runs is not
        // retried for another 24 hours.
        preferences.editAndApply {
            putDate(key, Date())
        }
        Scopes.main.launchWithOuterScope {
            // If the cache cannot be obtained, the failure is logged and the vacuum is skipped.
            val cache = try {
                Provider.asyncSingle { newsCache.single }.valueOrThrow()
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                null
            }
            cache?.value?.vacuum()
        }
    } else {
        Log.debug { "Last vacuum date is less than 24 hours ago: $lastVacuumTimestamp" }
    }
}
