/*
 * Marks the remote data update as finished, then tells listeners that the news feeds were updated.
 */
package fi.selbenix.maggio.library

internal class RemoteDataUpdateFinisher(
    private val app: MaggioStandaloneApp,
) : () -> Unit {
    override fun invoke() {
        app.remoteDataUpdateCoordinator.onFinishedUpdatingData()
        app.updateNewsFeedsNotifier.feedsUpdated()
    }
}
