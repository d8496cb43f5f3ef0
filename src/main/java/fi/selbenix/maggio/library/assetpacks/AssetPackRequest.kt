/*
 * Downloads an asset-pack manifest and its assets into a folder under baseDir, then reports the
 * result through a single stored completion callback. requestAssetPack stores the callback and
 * moves to the shared filesystem executor. There it derives the manifest file path and the assets
 * folder from the manifest URL, creates the folder and starts the download with this object as its
 * delegate. The delegate methods clear the download reference and post the outcome to
 * callbackQueue, where the completion runs and is then cleared.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.utils.RichieErrorReporting

import java.io.File
import java.util.concurrent.Executor

internal class AssetPackRequest(
    private val manifestUrl: String,
    private val baseDir: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics
) : Download.DownloadDelegate {

    /**
     * Set by requestAssetPack and cleared inside each posted callback, so one completion is
     * invoked at most once. A second request made before an outcome arrives replaces it.
     */
    private var completion: ((assetPack: AssetPack?, produced: Boolean) -> Unit)? = null
    private var download: Download? = null

    private val callbackQueue: RunnableQueue = RunnableHandlerQueue().newQueue()
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor

    private fun assetsDirPath(): String {
        // The assets folder is the URL-derived name plus "-assets", placed in baseDir beside the
        // manifest file of the same name. OldAssetPackCleaner relies on this pairing.
        val assetsDirPathComponent = "${SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)}-assets"
        return File(baseDir, assetsDirPathComponent).absolutePath
    }

    private fun manifestFilePath(): String {
        // If no name can be derived, the failure is reported and an empty string is returned,
        // which requestAssetPack passes on unchanged as the manifest path.
        val manifestFileDirPathComponent = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl) ?: run {
            RichieErrorReporting.sendErrorReport("Could not generate manifest filename", "Context", mapOf("URL" to manifestUrl))
            return ""
        }
        return File(baseDir, manifestFileDirPathComponent).absolutePath
    }

    fun requestAssetPack(completion: (assetPack: AssetPack?, produced: Boolean) -> Unit) {
        this.completion = completion

        // Path work, folder creation and the download start all run on the filesystem executor,
        // off the caller's thread.
        backgroundExecutor.execute {
            val manifestFilePath = manifestFilePath()
            val assetsDirPath = assetsDirPath()

            val assetsDir = File(assetsDirPath)
            // An existing folder from an earlier download is reused; mkdirs is only attempted when
            // the folder is missing.
            if (!assetsDir.exists()) {
                if (!assetsDir.mkdirs()) {
                    RichieErrorReporting.sendErrorReport("Could not create asset pack dir", "Extra info", mapOf("Asset dir" to assetsDir))

                    // No download starts; the caller gets (null, false), the same result as a
                    // download failure.
                    callbackQueue.post {
                        this.completion?.invoke(null, false)
                        this.completion = null
                    }
                    return@execute
                }
            }

            download = fetch.startDownloadingManifest(manifestUrl, manifestFilePath, assetsDirPath, this)
        }
    }

    // DownloadDelegate

    override fun onDownloadSuccess(download: Download) {
        this.download = null

        // The assets path is recomputed from the URL. produced = true is what separates success
        // from both failure paths.
        val assetPack = AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale)
        callbackQueue.post {
            completion?.invoke(assetPack, true)
            this.completion = null
        }
    }

    override fun onDownloadProgress(download: Download, totalBytesSoFar: Long, totalBytesToDownload: Long) {}

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {}

    /**
     * The exception is not forwarded, so the caller only sees (null, false).
     */
    override fun onDownloadFail(download: Download, exception: Exception?) {
        this.download = null

        callbackQueue.post {
            completion?.invoke(null, false)
            this.completion = null
        }
    }

    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }
}
