/*
 * Keeps one process-wide Editions instance, built by whichever create overload is called first.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider

public object EditionsHolder {

    /**
     * Stays null until create runs; only code inside this module can replace it.
     */
    public var instance: Editions? = null
        internal set

    public fun create(
        appId: String,
        tokenProvider: TokenProvider,
        listener: AnalyticsListener?,
        application: Application,
        configuration: EditionsConfiguration = EditionsConfiguration(maxZoomFactor = 1F)
    ) {
        // Any later create call just logs a warning and returns, so its new arguments are ignored
        // and the first configuration stays in place.
        if (instance != null) {
            Log.warn { "Editions has already been initialized." }
            return
        }
        instance = Editions(appId, tokenProvider, listener, application, configuration = configuration)
    }

    /**
     * Builds the instance from a Context and an AdManager, where the other overload takes an
     * Application.
     */
    public fun create(
        appId: String,
        tokenProvider: TokenProvider,
        listener: AnalyticsListener?,
        context: Context,
        adManager: AdManager,
        configuration: EditionsConfiguration = EditionsConfiguration(maxZoomFactor = 1F)
    ) {
        if (instance != null) {
            Log.warn { "Editions has already been initialized." }
            return
        }
        instance = Editions(appId, tokenProvider, listener, context, adManager, configuration = configuration)
    }
}
