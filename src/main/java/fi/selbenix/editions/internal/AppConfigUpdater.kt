/*
 * Builds a configuration download from the URL that UrlProvider yields for this context and appId.
 * It offers a single update call that turns the download outcome into a success flag for the
 * caller.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

internal class AppConfigUpdater<T : SdkConfig>(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    appconfigStore: AppconfigStore<T>,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider
) {

    private val appconfigDownload: AppconfigDownload<T>

    init {
        with(UrlProvider) {
            // configure runs before appconfigUrl is read in the same with block, so the download
            // is built with the URL as set for this context and appId.
            configure(context, appId)
            appconfigDownload = AppconfigDownload(
                appconfigUrl,
                downloadFactory,
                downloadQueue,
                appconfigStore,
                preferences,
                networkStateProvider
            )
        }
    }

    fun updateAppConfig(callback: (Boolean) -> Unit) {
        appconfigDownload.download { result ->
            val isSuccess = (result != EtagDownload.Result.FAILED)
            callback(isSuccess)
        }
    }

}
