package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * Downloads the [SdkConfig] from [url] with the etag of the last stored config, and hands a new
 * config to [appconfigStore]. A config that does not parse counts as a failed download.
 */
class AppconfigDownload<T : SdkConfig>(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val appconfigStore: AppconfigStore<T>,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider
) {
    /**
     * The callback is called exactly once. When offline it gets FAILED at once and no request is
     * queued.
     */
    fun download(callback: (EtagDownload.Result) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            callback(EtagDownload.Result.FAILED)
            return
        }
        val delegate = object : EtagDownload.Delegate {
            override var etag: String?
                // Without a stored config the etag is not sent, so the server sends the whole config.
                get() = appconfigStore.appconfig?.let { preferences.getString(PREF_KEY_ETAG, null) }
                set(value) = preferences.editAndApply { putString(PREF_KEY_ETAG, value) }

            // Only a SUCCESS needs the body. Any other result is passed on unchanged.
            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                if (result == EtagDownload.Result.SUCCESS) {
                    val json = download.responseAsUTF8String
                    if (json == null || !appconfigStore.setAppConfig(json)) {
                        // The etag of a rejected config is dropped so that the next download
                        // fetches the whole config rather than a not-modified answer.
                        preferences.editAndApply { remove(PREF_KEY_ETAG) }
                        callback(EtagDownload.Result.FAILED)
                        return
                    }
                }
                callback(result)
            }
        }
        EtagDownload(downloadFactory.downloadToMemory(url), downloadQueue).download(delegate)
    }
}

/**
 * Renaming this key loses the stored etag, so the next download fetches the whole config.
 */
private const val PREF_KEY_ETAG = "richieappconfig_etag"
