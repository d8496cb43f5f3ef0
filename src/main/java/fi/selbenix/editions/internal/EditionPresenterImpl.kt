/*
 * Coordinates downloading and opening of editions. Downloads go through an
 * IssueDownloadCoordinator, which keeps one operation per edition id in downloadOperations and one
 * set of caller listeners that its callback relays to. Opening first checks the
 * downloaded-editions list. It then asks the IssueDownloader from the provider to prepare the
 * edition, and either hands back the resulting Intent or starts it as an activity.
 * issueDownloaderListeners holds the callback of each edition being opened and blocks a second
 * open until a terminal callback removes it. The page-index overloads store the page in legacy
 * preferences before they delegate.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * spreadSelectionFrameColor is read only when an Intent is built in onIssueReady, so a change also
 * reaches opens already waiting on the downloader.
 */
internal class EditionPresenterImpl(
    context: Context,
    internal val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
    var spreadSelectionFrameColor: Int = 0x3B79BF

) : EditionPresenter {

    /**
     * Holds the last-page values written by storeCurrentPage; this class never reads them back.
     */
    private val prefs: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)
    /**
     * Built from the same downloader provider that the open paths query, so downloads and opens
     * draw on one IssueDownloader source.
     */
    private val editionDownloadCoordinator: IssueDownloadCoordinator = IssueDownloadCoordinator(context, issueDownloaderProvider)
    /**
     * Keyed by edition id. An entry exists from the moment an open hands its callback to the
     * downloader until one of that callback's terminal methods removes it. While it exists, both
     * open paths answer EDITION_ALREADY_BEING_OPENED.
     */
    internal val issueDownloaderListeners = mutableMapOf<UUID, IssueDownloader.DownloadCallbacks>()
    /**
     * Keyed by edition id. The coordinator callbacks remove the entry on success, failure, missing
     * entitlements or cancel. A canceled entry still present is overwritten by the next download
     * call.
     */
    internal val downloadOperations = mutableMapOf<UUID, Cancelable>()
    /**
     * This map holds the listeners of the download operation of each edition id, so that a
     * repeated call for a running download adds its listener to them.
     */
    private val downloadProgressListeners = mutableMapOf<UUID, MutableSet<DownloadProgressListener>>()

    override fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable? {
        val id = edition.id
        // Looked up before the running-operation check but used only after it, so a running
        // download is still shared even if the edition already looks ready on disk.
        val editionData = onDiskEditionsProvider.onDiskEditions[id]
        val downloadOperation: Cancelable? = downloadOperations[id]

        // A running operation for the same edition is handed back, so repeated calls share one
        // download and each listener hears it. A canceled entry falls through and is replaced below.
        if (downloadOperation != null && !downloadOperation.isCanceled) {
            downloadProgressListeners[id]?.add(downloadProgressListener)
            return downloadOperation
        }

        // An edition that is ready gets no operation: the caller hears a failure and receives
        // null.
        if (editionData != null && editionData.isReadyToBePreparedForPresentation) {
            downloadProgressListener.editionDidFailDownload(edition, Exception("Edition $id is already downloaded"))
            return null
        }

        val downloadValues = downloadValuesFromEdition(edition)
        // A fresh set for each new operation. The callback below captures this exact instance, and
        // the map entry points to it so that later calls for a running download add to the same
        // set.
        val listeners = mutableSetOf(downloadProgressListener)
        downloadProgressListeners[id] = listeners
        val newDownloadOperation = editionDownloadCoordinator.downloadIssue(
            id,
            downloadValues,
            object : IssueDownloadCoordinator.DownloadProgressListener {
                override fun editionWillStartDownload(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    listeners.forEach { it.editionWillStartDownload(edition) }
                }

                override fun editionDidDownload(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    downloadOperations.remove(editionId)
                    // The operation entry is dropped first. Listeners hear of success only when
                    // the refresh calls back.
                    onDiskEditionsProvider.refresh {
                        listeners.forEach { it.editionDidDownload(edition) }
                    }
                }

                override fun editionDownloadProgress(editionId: UUID, progress: Float, bytesDownloaded: Long, bytesTotal: Long, isPreparingForPresentation: Boolean) {
                    Log.verbose { "edition id: $editionId, progress: $progress, downloaded bytes: $bytesDownloaded, expected total bytes: $bytesTotal, is being prepared for presentation: $isPreparingForPresentation" }
                    // The listener interface takes its arguments in another order than the
                    // coordinator: the preparing flag comes before the byte counts.
                    listeners.forEach { it.editionDownloadProgress(edition, progress, isPreparingForPresentation, bytesDownloaded, bytesTotal) }
                }

                override fun editionDidFailDownload(editionId: UUID, exception: Throwable?) {
                    Log.debug { "edition id: $editionId, exception: $exception" }
                    downloadOperations.remove(editionId)
                    listeners.forEach { it.editionDidFailDownload(edition, exception) }
                }

                override fun editionDidFailDownloadWithNoEntitlements(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    downloadOperations.remove(editionId)
                    listeners.forEach { it.editionDidFailWithNoEntitlements(edition) }
                }

                override fun editionDownloadCanceled(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    downloadOperations.remove(editionId)
                    listeners.forEach { it.editionDownloadCanceled(edition) }
                }
            }
        )
        // Registered so that repeated calls for this id find and share the operation.
        downloadOperations[id] = newDownloadOperation
        return newDownloadOperation
    }

    override fun getOpenEditionIntent(edition: Edition, onIntentReady: ((intent: Intent?, error: OpenError?) -> Unit)) {
        val id = edition.id
        // Whether an edition is downloaded is decided by downloadedEditionsProvider, not by the
        // on-disk provider that downloadEdition consults.
        val downloadedEditions = downloadedEditionsProvider.downloadedEditions().map { it.id }

        if (downloadedEditions.contains(id)) {
            // This guard map is shared with openEdition, so an intent request and a direct open
            // for the same edition also exclude each other.
            if (issueDownloaderListeners[id] == null) {
                val downloadCallback: IssueDownloader.DownloadCallbacks = (object : IssueDownloader.DownloadCallbacks {
                    // Set in onIssueReady so that a later onDownloadProcessFinished adds no error.
                    // Example: ready with an intent, then finished with cancelled=false, and the
                    // caller gets only the intent.
                    private var onIssueReadyReceived: Boolean = false

                    override fun onIssueReady(uuid: UUID, intent: Intent?) {
                        Log.debug { "uuid: $uuid" }
                        onIssueReadyReceived = true
                        // A null intent is reported as EDITION_OPENING_ERROR but still counts as
                        // received, so the finishing callback stays silent.
                        intent?.let { safeIntent ->
                            safeIntent.putExtra("ProductTag", edition.productTag)
                            safeIntent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)

                            onIntentReady(safeIntent, null)
                        } ?: run {
                            Log.error("Unable to open issue.")
                            onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                        }
                        issueDownloaderListeners.remove(uuid)
                    }

                    override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                        Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                        // A cancelled process that never reached onIssueReady produces no callback
                        // to the caller.
                        if (!onIssueReadyReceived && !cancelled) {
                            onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                            Log.error("Error opening edition: $error")
                        }
                        issueDownloaderListeners.remove(uuid)
                    }

                    override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                        Log.debug { "uuid: $uuid" }
                        onIntentReady(null, OpenError.EDITION_USER_NO_ACCESS)
                        issueDownloaderListeners.remove(uuid)
                    }
                })
                // Checked before the callback is registered, so a missing downloader leaves no
                // guard entry and the next open can try again.
                val downloader = issueDownloader
                if (downloader == null) {
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                    return
                }
                issueDownloaderListeners[id] = downloadCallback
                val values = downloadValuesFromEdition(edition)
                downloader.download(id, values, downloadCallback)
            } else {
                onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            }
        } else {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
        }
    }

    override fun openEdition(edition: Edition, context: Context, onFinishedOpening: ((OpenError?) -> Unit)) {
        val id = edition.id
        val downloadedEditions = downloadedEditionsProvider.downloadedEditions().map { it.id }
        if (downloadedEditions.contains(id)) {
            if (issueDownloaderListeners[id] == null) {
                // Follows the same flow as getOpenEditionIntent, except that a ready intent is
                // started here instead of being returned.
                val downloadCallback: IssueDownloader.DownloadCallbacks = (object : IssueDownloader.DownloadCallbacks {
                    private var onIssueReadyReceived: Boolean = false

                    override fun onIssueReady(uuid: UUID, intent: Intent?) {
                        Log.debug { "uuid: $uuid" }
                        onIssueReadyReceived = true
                        intent?.let { safeIntent ->
                            safeIntent.putExtra("ProductTag", edition.productTag)
                            safeIntent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                            // The supplied context need not be an Activity, and on Android
                            // starting an activity from a non-Activity context needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            safeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(safeIntent)
                            // Success is reported as soon as startActivity returns.
                            onFinishedOpening(null)
                        } ?: run {
                            Log.error("Unable to open issue.")
                            onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                        }
                        issueDownloaderListeners.remove(uuid)
                    }

                    override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                        Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                        // As in getOpenEditionIntent, an error is reported only if no ready signal
                        // came and the process was not cancelled.
                        if (!onIssueReadyReceived && !cancelled) {
                            onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                            Log.error("Error opening edition: $error")
                        }
                        issueDownloaderListeners.remove(uuid)
                    }

                    override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                        Log.debug { "uuid: $uuid" }
                        onFinishedOpening(OpenError.EDITION_USER_NO_ACCESS)
                        issueDownloaderListeners.remove(uuid)
                    }
                })
                val downloader = issueDownloader
                if (downloader == null) {
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                    return
                }
                issueDownloaderListeners[id] = downloadCallback
                val values = downloadValuesFromEdition(edition)

                downloader.download(id, values, downloadCallback)
            } else {
                onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            }
        } else {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
        }
    }

    /**
     * Suspends until the listener-based download ends. It resumes with Unit on success, and throws
     * the failure, a no-entitlements Exception or a CancellationException otherwise. An edition
     * that is already ready throws the "already downloaded" failure at once, and a running
     * download is joined. The returned Cancelable is not kept, so this call offers no way to
     * cancel.
     */
    suspend fun downloadEdition(edition: Edition) = suspendCoroutine { continuation ->
        downloadEdition(edition, object : DownloadProgressListener {
            override fun editionWillStartDownload(edition: Edition) {}

            override fun editionDidDownload(edition: Edition) {
                continuation.resume(Unit)
            }

            override fun editionDownloadProgress(edition: Edition, progress: Float, isPreparingForPresentation: Boolean, bytesDownloaded: Long, bytesTotal: Long) {}

            override fun editionDidFailDownload(edition: Edition, exception: Throwable?) {
                continuation.resumeWithException(exception ?: Exception("Unknown error"))
            }

            override fun editionDidFailWithNoEntitlements(edition: Edition?) {
                continuation.resumeWithException(Exception("Fail with no entitlements"))
            }

            override fun editionDownloadCanceled(edition: Edition) {
                continuation.resumeWithException(CancellationException())
            }
        })
    }

    /**
     * Example: pageIndex 3 stores 2 before the intent is requested, and the page stays stored even
     * if the open then fails.
     */
    override fun getOpenEditionIntent(edition: Edition, pageIndex: Int, onIntentReady: (intent: Intent?, error: OpenError?) -> Unit) {
        storeCurrentPage(edition.id, pageIndex)
        getOpenEditionIntent(edition, onIntentReady)
    }

    /**
     * Same as the overload above: the page is stored first, whatever the outcome of the open.
     */
    override fun openEdition(edition: Edition, context: Context, pageIndex: Int, onFinishedOpening: (OpenError?) -> Unit) {
        storeCurrentPage(edition.id, pageIndex)
        openEdition(edition, context, onFinishedOpening)
    }

    /**
     * Each field goes in under a fixed key, with the id in its string form. The coordinator and
     * both open paths send this same set of values.
     */
    private fun downloadValuesFromEdition(edition: Edition): ContentValues {
        val values = ContentValues()
        values.put("package_version", edition.packageVersion)
        values.put("metadata_version", edition.metadataVersion)
        values.put("name", edition.title)
        values.put("product_name", edition.productName)
        values.put("guid", edition.id.toString())
        values.put("is_available_free", edition.isFree)
        values.put("product_tag", edition.productTag)
        values.put("organization_tag", edition.organizationTag)
        return values
    }

    /**
     * The provider is queried on every access. When it yields null, the download call above is
     * skipped and the open reports EDITION_OPENING_ERROR.
     */
    private val issueDownloader: IssueDownloader?
        get() = issueDownloaderProvider.get()

    private fun storeCurrentPage(uuid: UUID, pageIndex: Int) {
        // Stored as pageIndex - 1; non-positive values are ignored.
        if (pageIndex > 0) {
            val editor = prefs.edit()
            // Example: pageIndex 1 writes 0 under the key built from that edition's uuid,
            // overwriting any earlier value for the same edition.
            editor.putInt("lastPageIndex.$uuid", pageIndex - 1)
            editor.apply()
        }
    }
}
