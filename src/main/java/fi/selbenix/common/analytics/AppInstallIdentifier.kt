package fi.selbenix.common.analytics

import android.content.SharedPreferences

import java.util.UUID

/**
 * Application install identifier that also generates an identifier,
 * if it doesn't exist.
 */
class AppInstallIdentifier(
    private val prefs: SharedPreferences
) {
    /**
     * The app install identifier
     */
    val id: String
        get() {
            // Once stored, the same id is returned for every later read.
            val savedId = prefs.getString(APP_INSTALL_ID_KEY, null)
            if (savedId != null) {
                return savedId
            }

            // Because apply() writes asynchronously, two reads in quick succession could each
            // generate a different id.
            val id = UUID.randomUUID().toString()

            prefs
                .edit()
                .putString(APP_INSTALL_ID_KEY, id)
                .apply()

            return id
        }

    companion object {
        private const val APP_INSTALL_ID_KEY = "app_install_id"

        var provider: AppInstallIdentifier? = null
    }
}
