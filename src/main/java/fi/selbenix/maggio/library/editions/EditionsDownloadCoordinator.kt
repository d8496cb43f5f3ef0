/*
 * Tracks edition downloads started through the presenter and publishes their state to observers
 * through shared flows. download stores a cancelable and a first entry keyed by edition id. The
 * presenter's callbacks to this listener then replace that entry and carry pageToOpen forward each
 * time. When a download completes, is cancelled or fails, the final state is published once, then
 * the entry is removed and the map is published again. The activeDownloads and cancelables maps
 * are shared by every path and are changed without locking.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import java.util.UUID

class EditionsDownloadCoordinator(
    private val editionPresenter: EditionPresenter,
    private val downloadedEditionsManager: DownloadedEditionsManager,
) : DownloadProgressListener {
    /**
     * Holds one entry per edition id until that download completes, is cancelled or fails.
     */
    val activeDownloads: MutableMap<UUID, EditionDownloadInformation> = mutableMapOf()
    private val cancelables: MutableMap<UUID, Cancelable> = mutableMapOf()
    /**
     * Has no replay, so a collector receives only snapshots emitted after it subscribes.
     */
    private val mutableActiveDownloadsFlow = MutableSharedFlow<Map<UUID, EditionDownloadInformation>>()
    val activeDownloadsFlow = mutableActiveDownloadsFlow.asSharedFlow()
    private val mutableOpenEditionRequestFlow = MutableSharedFlow<EditionOpenInformation>()
    val openEditionRequestFlow = mutableOpenEditionRequestFlow.asSharedFlow()
    /**
     * One flag shared by all downloads, and each download call overwrites it.
     */
    private var openEditionAfterDownload: Boolean = false
    private val mutableErrorFlow = MutableSharedFlow<EditionDownloadError>()
    val errorFlow = mutableErrorFlow.asSharedFlow()

    fun download(edition: Edition, pageToOpen: Int? = null) {
        // A null from the presenter means nothing is tracked or published for this edition.
        val cancelable = editionPresenter.downloadEdition(edition, this) ?: return

        // True only when no other download is tracked. If a second download starts before the
        // first finishes, the flag becomes false and neither download opens automatically.
        openEditionAfterDownload = activeDownloads.isEmpty()

        cancelables[edition.id] = cancelable
        // Progress -1 marks the entry before the presenter reports a start, and
        // editionWillStartDownload replaces it with 0.
        activeDownloads[edition.id] = EditionDownloadInformation(
            edition,
            -1f,
            EditionDownloadState.DOWNLOADING,
            pageToOpen,
            cancelCallback = { cancel(edition) }
        )
        Scopes.main.launch { notifyActiveDownloads() }
    }

    fun cancelOpenEditionAfterDownload() {
        openEditionAfterDownload = false
    }

    override fun editionWillStartDownload(edition: Edition) {
        // Builds a new entry and copies pageToOpen from the previous one, so the page passed to
        // download survives.
        activeDownloads[edition.id] = EditionDownloadInformation(
            edition,
            0f,
            EditionDownloadState.DOWNLOADING,
            activeDownloads[edition.id]?.pageToOpen,
            cancelCallback = { cancel(edition) }
        )
        Scopes.main.launch { notifyActiveDownloads() }
    }

    override fun editionDidFailWithNoEntitlements(edition: Edition?) {
        // Ignore.
    }

    override fun editionDownloadProgress(edition: Edition, progress: Float, preparingForPresentation: Boolean, downloadedBytes: Long, totalBytes: Long) {
        // While the edition is preparing for presentation, the cancel callback does nothing, so it
        // can no longer be cancelled from its entry.
        val onCancel = if (preparingForPresentation) { {} } else { { cancel(edition) } }

        val state = if (preparingForPresentation) {
            EditionDownloadState.PREPARING_FOR_PRESENTATION
        } else {
            EditionDownloadState.DOWNLOADING
        }

        activeDownloads[edition.id] = EditionDownloadInformation(
            edition,
            progress,
            state,
            activeDownloads[edition.id]?.pageToOpen,
            onCancel
        )

        Log.debug("Updating download information from download: $progress")
        Scopes.main.launch { notifyActiveDownloads() }
    }

    override fun editionDownloadCanceled(edition: Edition) {
        // Ignore.
    }

    override fun editionDidDownload(edition: Edition) {
        Scopes.main.launchWithOuterScope {
            // Read before the COMPLETED entry overwrites it, because that entry is built without a
            // page.
            val pageToOpen = activeDownloads[edition.id]?.pageToOpen
            activeDownloads[edition.id] = EditionDownloadInformation(
                edition,
                1f,
                EditionDownloadState.COMPLETED,
                cancelCallback = {}
            )
            // Observers see COMPLETED once, then the map without the entry.
            notifyActiveDownloads()
            cancelables.remove(edition.id)
            activeDownloads.remove(edition.id)
            notifyActiveDownloads()
            // Checked after the removals, so a cancelOpenEditionAfterDownload call that runs
            // before this point still suppresses the request.
            if (openEditionAfterDownload) {
                mutableOpenEditionRequestFlow.emit(EditionOpenInformation(edition, pageToOpen))
            }
        }
    }

    override fun editionDidFailDownload(edition: Edition, throwable: Throwable?) {
        downloadFailed(edition, throwable)
    }

    private fun cancel(edition: Edition) {
        Scopes.main.launch {
            cancelables[edition.id]?.cancel()
            cancelables.remove(edition.id)
            activeDownloads[edition.id] = EditionDownloadInformation(
                edition,
                0f,
                EditionDownloadState.CANCELLED,
                cancelCallback = {}
            )
            notifyActiveDownloads()
            activeDownloads.remove(edition.id)
            notifyActiveDownloads()
            // The empty callback ignores the result of deleting the edition's data.
            downloadedEditionsManager.deleteEdition(edition.id) { }
        }
    }

    private fun downloadFailed(edition: Edition, throwable: Throwable?) {
        Scopes.main.launch {
            // Emitted before the FAILED state, so error collectors hear of it first.
            mutableErrorFlow.emit(EditionDownloadError(edition, throwable))
            activeDownloads[edition.id] = EditionDownloadInformation(
                edition, 1f,
                EditionDownloadState.FAILED,
                cancelCallback = {}
            )
            notifyActiveDownloads()
            cancelables.remove(edition.id)
            activeDownloads.remove(edition.id)
            notifyActiveDownloads()
        }
    }

    private suspend fun notifyActiveDownloads() {
        // toMap copies the map, so later changes to activeDownloads do not alter a snapshot that
        // was already emitted.
        mutableActiveDownloadsFlow.emit(activeDownloads.toMap())
    }
}
