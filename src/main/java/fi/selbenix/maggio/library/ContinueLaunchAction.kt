/*
 * Wraps the call to app.continueLaunch with its config and provider fixed, so it can be run later
 * as a no-argument function.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig

internal class ContinueLaunchAction(
    private val app: MaggioStandaloneApp,
    private val appConfig: AppConfig,
    private val provider: AsyncProvider,
) : () -> Unit {

    override fun invoke() {
        app.continueLaunch(appConfig, provider)
    }
}
