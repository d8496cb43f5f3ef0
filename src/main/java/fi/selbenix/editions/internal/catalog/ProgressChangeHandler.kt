/*
 * Receives download broadcasts registered with progressFilter. Each intent is dropped once the
 * download is canceled or when its UUID extra belongs to another edition; otherwise its action
 * maps to one listener call. Ready and error both call onFinished before the listener.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID

/**
 * Turns IssueDownloader's local broadcasts about one edition into listener calls; [onFinished]
 * runs once the edition is ready or has failed.
 */
internal class ProgressChangeHandler(
    private val uuid: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val onFinished: () -> Unit,
) : BroadcastReceiver() {
    /**
     * Set on the first error broadcast, so later ones neither call onFinished again nor report
     * again.
     */
    var notifiedError = false
    private var canceled = false

    /**
     * From then on every broadcast is dropped, ready and error included, so onFinished is not
     * called from here.
     */
    fun downloadWasCanceled() {
        canceled = true
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing UUID extra gives null, which never matches.
        if (canceled || intent.getStringExtra(IssueDownloader.EXTRA_UUID) != uuid.toString()) {
            return
        }
        when (intent.action) {
            IssueDownloader.ACTION_DOWNLOAD_STARTING -> listener.editionWillStartDownload(uuid)
            // EXTRA_PROGRESS is a percentage: 45 becomes 0.45, while a missing value gives -1 /
            // 100 = -0.01.
            IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE -> listener.editionDownloadProgress(
                uuid,
                intent.getIntExtra(IssueDownloader.EXTRA_PROGRESS, -1) / 100f,
                intent.getFloatExtra(IssueDownloader.EXTRA_PROGRESS_DOWNLOADED_BYTES, 0f).toLong(),
                intent.getFloatExtra(IssueDownloader.EXTRA_PROGRESS_EXPECTED_BYTES, 0f).toLong(),
                intent.getBooleanExtra(IssueDownloader.EXTRA_PREPARED_FOR_PRESENTATION, false),
            )
            IssueDownloader.ACTION_ISSUE_READY -> {
                onFinished()
                listener.editionDidDownload(uuid)
            }
            IssueDownloader.ACTION_ERROR -> if (!notifiedError) {
                notifiedError = true
                onFinished()
                listener.editionDidFailDownload(uuid, Exception(intent.getStringExtra(IssueDownloader.EXTRA_MESSAGE)))
            }
        }
    }

    companion object {
        /**
         * When registered with this filter, only these four actions reach onReceive.
         */
        val progressFilter = IntentFilter().apply {
            addAction(IssueDownloader.ACTION_DOWNLOAD_STARTING)
            addAction(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE)
            addAction(IssueDownloader.ACTION_ISSUE_READY)
            addAction(IssueDownloader.ACTION_ERROR)
        }
    }
}
