/*
 * Coordinates edition downloads so that only the head of a FIFO queue runs through the downloader
 * while later requests wait. downloadIssue builds a Download that pairs a ProgressChangeHandler
 * receiver with downloader callbacks, then either starts it or queues it. Completion, failure and
 * cancel all go through cleanDownload, which unregisters the receiver, drops the entry from the
 * map or queue and calls continueDownloads to start the next head. The map and queue are shared
 * mutable state with no locking, so calls are expected on one thread.
 */
package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID

/**
 * Manages edition download progress and queues downloads so that one edition downloads at a time.
 */
internal class IssueDownloadCoordinator(
    context: Context,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) {

    /**
     * Holds the running download by edition UUID; continueDownloads treats any entry as busy and
     * starts nothing.
     */
    private val downloadingIssues = mutableMapOf<UUID, Download>()
    private val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * Waiting downloads in request order; their receivers are registered only when startDownload
     * runs.
     */
    private val queue = mutableListOf<Download>()

    interface DownloadProgressListener {
        fun editionWillStartDownload(uuid: UUID)

        fun editionDidDownload(uuid: UUID)

        fun editionDownloadProgress(
            uuid: UUID,
            progress: Float,
            bytesDownloaded: Long,
            bytesTotal: Long,
            isPreparingForPresentation: Boolean,
        )

        fun editionDidFailDownload(uuid: UUID, error: Throwable?)

        fun editionDownloadCanceled(uuid: UUID)

        fun editionDidFailDownloadWithNoEntitlements(uuid: UUID)
    }

    class Download(
        val uuid: UUID,
        val downloadValues: ContentValues,
        val downloadCallbacks: IssueDownloader.DownloadCallbacks,
        val progressChangeHandler: ProgressChangeHandler,
        private val cancelFunction: () -> Unit,
    ) : Cancelable {
        /**
         * downloadIssue reads this to decide whether a repeat request may reuse this download or
         * must build a new one.
         */
        private var isCanceled = false

        override fun isCanceled() = isCanceled

        override fun cancel() {
            isCanceled = true
            cancelFunction()
        }
    }

    /**
     * Removes the edition from both the map and the queue, so it works wherever the download
     * currently sits, then advances the queue.
     */
    private fun cleanDownload(uuid: UUID) {
        downloadingIssues[uuid]?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            downloadingIssues.remove(uuid)
        }
        queue.firstOrNull { it.uuid == uuid }?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            queue.remove(it)
        }
        continueDownloads()
    }

    private fun continueDownloads() {
        if (downloadingIssues.isNotEmpty()) {
            return
        }

        // The head leaves the queue before starting so it lives in only one place, the map.
        queue.firstOrNull()?.let {
            queue.remove(it)
            startDownload(it)
        }
    }

    private val issueDownloader: IssueDownloader?
        get() = issueDownloaderProvider.get()

    private fun startDownload(download: Download) {
        broadcastManager.registerReceiver(
            download.progressChangeHandler,
            ProgressChangeHandler.progressFilter,
        )
        // The entry must exist before the downloader call, because the immediate-failure path
        // below calls cleanDownload, which needs it to remove and then start the next queued
        // download.
        downloadingIssues[download.uuid] = download

        // When the provider yields no downloader the download fails at once, which frees the queue.
        issueDownloader?.download(download.uuid, download.downloadValues, download.downloadCallbacks)
            ?: download.downloadCallbacks.onDownloadProcessFinished(download.uuid, false, null)
    }

    /**
     * Starts or queues the download of the edition, or returns the existing download if
     * it is already downloading or queued and not canceled.
     */
    fun downloadIssue(issueID: UUID, downloadValues: ContentValues, listener: DownloadProgressListener): Cancelable {
        // The running download is checked before the queue; a canceled match falls through and is
        // replaced.
        val existingDownload = downloadingIssues[issueID] ?: queue.firstOrNull { it.uuid == issueID }
        if (existingDownload != null && !existingDownload.isCanceled) {
            // Download is already in progress.
            return existingDownload
        }

        val progressChangeHandler = ProgressChangeHandler(
            issueID,
            listener,
        ) {
            cleanDownload(issueID)
        }

        val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {

            // Once set, a later finish report is taken as success and ignored.
            var onIssueReadyReceived = false

            // Keeps cleanup to one run, whichever failure callback arrives first.
            var cleaned = false

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, throwable: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $throwable" }
                // For example, a finish with cancelled true returns at once, because the cancel
                // function has already cleaned up and told the listener.
                if (onIssueReadyReceived || cancelled) {
                    return
                }
                if (!cleaned) {
                    cleanDownload(uuid)
                    cleaned = true
                }
                // The flag is shared with the progress handler, so the listener hears about one
                // failure at most.
                if (!progressChangeHandler.notifiedError) {
                    progressChangeHandler.notifiedError = true
                    listener.editionDidFailDownload(
                        uuid,
                        throwable ?: Exception("Download completed with an unknown error"),
                    )
                }
            }

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
            }

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                Log.debug { "uuid: $uuid" }
                if (!cleaned) {
                    cleanDownload(uuid)
                    cleaned = true
                }
                listener.editionDidFailDownloadWithNoEntitlements(uuid)
            }
        }

        val download = Download(
            issueID,
            downloadValues,
            downloadCallbacks,
            progressChangeHandler,
        ) {
            // Marks the handler first, stops the downloader, frees the slot for the next download,
            // and only then tells the listener.
            progressChangeHandler.downloadWasCanceled()
            issueDownloader?.cancelDownload(issueID, false)
            cleanDownload(issueID)
            listener.editionDownloadCanceled(issueID)
        }

        // Checking the queue too stops a new request from jumping ahead of ones already waiting.
        val shouldEnqueue = downloadingIssues.isNotEmpty() || queue.isNotEmpty()
        if (shouldEnqueue) {
            queue.add(download)
        } else {
            startDownload(download)
        }

        // Start the next queued download if nothing is downloading.
        if (downloadingIssues.isEmpty()) {
            // Covers an empty map with a non-empty queue: the new download is queued behind the
            // others and the head is started here.
            continueDownloads()
        }

        return download
    }
}
