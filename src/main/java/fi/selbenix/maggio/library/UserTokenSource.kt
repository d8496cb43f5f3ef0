/*
 * Turns the ad manager's callback-based user token download into a Single and reports its progress
 * to the app's launch log listener.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.util.AdsPrivateApi
import io.reactivex.Single
import io.reactivex.SingleSource

internal class UserTokenSource(private val app: MaggioStandaloneApp) : (AdManager) -> SingleSource<out String> {

    override fun invoke(adManager: AdManager): SingleSource<out String> {
        // Single.create starts a new download on each subscription, and the Single completes with
        // whichever of the two callbacks fires.
        return Single.create { listener ->
            AdsPrivateApi.getUserToken(adManager, object : IAnalyticsUserTokenDownloader.TokenListener {
                // Marks the GET_USER_TOKEN launch step and logs completion before emitting, so the
                // launch log is updated before downstream code receives the token.
                override fun onReceivedToken(userToken: String) {
                    app.launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value)
                    app.launchLogListener.onLogChanged("Getting user token, done!")
                    listener.onSuccess(userToken)
                }

                // Logs the failure and fails the Single with an Exception whose message is the
                // USER_TOKEN launch error code.
                override fun onFailedTokenDownload() {
                    app.launchLogListener.onLogChanged("Getting user token, failed!")
                    Log.error("could not get user token")
                    listener.onError(Exception(LaunchError.USER_TOKEN.code))
                }
            })
        }
    }

}
