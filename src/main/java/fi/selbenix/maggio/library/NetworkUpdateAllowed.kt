/*
 * Decides whether entitlement network updates may run. If the config does not disable background
 * refresh, the answer is always true; otherwise it is true only while the app is not in the
 * background.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig

internal class NetworkUpdateAllowed(
    private val appConfig: AppConfig,
    private val app: MaggioStandaloneApp
) : () -> Boolean {
    override fun invoke(): Boolean {
        return if (appConfig.disableEntitlementsRefreshInBackground) {
            !app.applicationLifecycle.appInBackground
        } else {
            true
        }
    }
}
