/*
 * Deletes an edition once both the IssueDownloader and the AdManager have been handed over, and
 * runs the work on the main thread. The Deferred variant wraps the callback.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Deletes an edition through the IssueDownloader: its library issue, its on-disk state, its
 * download folder and its ads container.
 */
internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: UiThreadExecutor,
    private val adManagerProvider: ProviderSingleWrapper<AdManager>,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) : DownloadedEditionsManager {
    override fun deleteEdition(id: UUID, completion: () -> Unit) {
        // Deletion sits inside both provider callbacks, so it starts only after each provider has
        // delivered.
        issueDownloaderProvider.get { issueDownloader ->
            adManagerProvider.get { adManager ->
                mainThreadExecutor.execute {
                    // The library issue is removed first. Completion is passed only to the folder
                    // cleanup, so it fires when that cleanup ends.
                    issueDownloader.deleteIssue(id)
                    issueDownloader.cleanIssueDownloadDir(context, id.toString(), adManager) { completion() }
                }
            }
        }
    }

    override fun deleteEditionAsync(id: UUID): Deferred<Unit> {
        val result = CompletableDeferred<Unit>()
        // The Deferred completes only through this callback, so if deletion never calls back,
        // awaiting it never returns.
        deleteEdition(id) { result.complete(Unit) }
        return result
    }
}
