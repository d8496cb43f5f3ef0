/*
 * Downloads asset packs and installs them, sharing one request per URL. downloadAssetPack keeps a
 * cached Single for each URL in requests. performAssetPackRequest wraps the callback of
 * AssetPackRequest, checks the resulting directory, publishes a valid pack to AssetPackHolder and
 * AssetPackHtmlProvider, and then cleans other packs. A false result removes the URL from the map
 * so that a later call tries again.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import io.reactivex.Single
import java.io.File

class AssetPackDownloader(
    private val fetch: Fetch
) {
    /**
     * Successful requests stay here, so later calls for the same URL replay the stored result.
     */
    private val requests = mutableMapOf<String, Single<Boolean>>()
    private val oldAssetPackCleaner = OldAssetPackCleaner()

    private fun sanityCheckAssetPack(url: String, assetPack: AssetPack): Boolean {
        val directoryExists = assetPack.assetsDirFile.exists()
        // listFiles gives null when the path is not a readable directory, and that is recorded as
        // -1. Both -1 and an empty directory (0) fail the check.
        val dirFileCount = assetPack.assetsDirFile.listFiles()?.size ?: -1
        if (!directoryExists || dirFileCount < 1) {
            RichieErrorReporting.sendErrorReport(
                "Invalid asset pack received",
                "Extra info",
                mapOf(
                    "URL" to url,
                    "Asset pack dir" to assetPack.assetsDir,
                    "Directory exists" to directoryExists,
                    "Files in directory" to dirFileCount
                )
            )
            return false
        }
        return true
    }

    private fun performAssetPackRequest(request: AssetPackRequest, assetUrl: String): Single<Boolean> {
        return Single.create { emitter ->
            request.requestAssetPack { assetPack, success ->
                var assetPackInitilized = success
                // Only a non-null pack reported as successful is checked, and it is published only
                // if the check passes.
                if (assetPack != null && success) {
                    assetPackInitilized = sanityCheckAssetPack(assetUrl, assetPack)
                    if (assetPackInitilized) {
                        AssetPackHolder.injectAssetPack(assetPack)
                        AssetPackHtmlProvider.updateAssetPack(assetPack)
                    }
                }
                // This runs only after a successful result, once any new pack has been injected.
                if (assetPackInitilized) {
                    oldAssetPackCleaner.cleanOtherAssetPacks(assetPack)
                }
                emitter.onSuccessIfNotDisposed(assetPackInitilized)
            }
        }
    }

    fun downloadAssetPack(context: Context, assetUrl: String?): Single<Boolean> {
        // A null or blank URL installs the empty pack and reports success without storing a
        // request.
        if (assetUrl.isNullOrBlank()) {
            // No asset pack URL, use an empty asset pack
            AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
            return Single.just(true)
        }
        val currentRequest = requests[assetUrl]
        // Callers asking for a URL that is already in flight or has succeeded get the same Single.
        if (currentRequest != null) return currentRequest

        // cache() makes the request run once on the first subscription and replay its result.
        // doOnSuccess sits after it, so a false result drops the entry and the next call starts a
        // new download.
        val request = performAssetPackRequest(AssetPackRequest(assetUrl, assetPackRootFolder(context).absolutePath, fetch, Helpers.getDisplayDpiScale(context), context.resources.displayMetrics), assetUrl)
            .cache()
            .doOnSuccess {
                if (!it) {
                    requests.remove(assetUrl)
                }
            }

        requests[assetUrl] = request
        return request
    }

    companion object {
        @JvmStatic
        fun assetPackRootFolder(context: Context): File {
            // Packs live under the app's internal files directory.
            return File(context.filesDir, "MaggioAssets")
        }
    }
}
