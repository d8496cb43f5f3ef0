/*
 * Routes a tap on an edition to one of three outcomes: opening it, cancelling its running
 * download, or starting a download. The init block collects the coordinator's
 * openEditionRequestFlow on Scopes.main and opens each requested edition, at a page when one is
 * given. Opening after a request records breadcrumbs when opening fails. A direct open from a tap
 * first clears any pending open-after-download request.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import fi.selbenix.common.Scopes
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionTapHandler(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val editionsPresenter: EditionPresenter,
    private val downloadCoordinator: EditionsDownloadCoordinator,
) {
    init {
        // This collection runs on Scopes.main for as long as that scope is active, and each
        // emitted pair is an edition with an optional start page.
        downloadCoordinator.openEditionRequestFlow.onEach { (edition, pageIndex) ->
            val onFinishedOpening = { error: OpenError? ->
                if (error != null) {
                    RichieErrorReporting.addBreadcrumb("Opened edition, id: ${edition.id}, title: ${edition.productTag} / ${edition.title}")
                    RichieErrorReporting.addBreadcrumb("Zoom factor: ${AndroidVersionUtils.legacyPreferences(context).getFloat("fi.selbenix.maggio.library.UserProfile.ZOOM_FACTOR", 1.0f)}")
                }
            }
            if (pageIndex != null) {
                editionsPresenter.openEdition(edition, context, pageIndex, onFinishedOpening)
            } else {
                editionsPresenter.openEdition(edition, context, onFinishedOpening)
            }
        }.launchIn(Scopes.main)
    }

    fun handleTap(edition: Edition, pageIndex: Int? = null) {
        // An edition counts as downloaded when any downloaded edition has the same id.
        val isDownloaded = downloadedEditionsProvider.downloadedEditions().any {
            it.id == edition.id
        }
        if (isDownloaded) {
            // Clears a pending open-after-download request before opening the edition directly.
            downloadCoordinator.cancelOpenEditionAfterDownload()
            if (pageIndex != null) {
                editionsPresenter.openEdition(edition, context, pageIndex) { }
            } else {
                editionsPresenter.openEdition(edition, context) { }
            }
        } else {
            val downloadInformation = downloadCoordinator.activeDownloads[edition.id]
            // A second tap on an edition that is still downloading cancels that download instead
            // of starting another one.
            if (downloadInformation != null) {
                downloadInformation.cancelCallback()
            } else {
                downloadCoordinator.download(edition, pageIndex)
            }
        }
    }
}
