/*
 * Keeps a stream of downloaded editions, newest first, refreshed whenever a download completes or
 * an edition is deleted. The init block subscribes to the coordinator and deleter flows in the
 * given scope, and each trigger calls load, which rebuilds the list and emits it. The shared flow
 * has no replay, so collectors only receive lists emitted after they subscribe.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.editions.Edition
import fi.selbenix.editions.editionAsync
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class DownloadedEditionsFragmentContentProvider(
    private val editionsStandalone: EditionsStandalone,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
) {
    private val contentMutableFlow = MutableSharedFlow<List<Edition>>()
    val contentFlow: SharedFlow<List<Edition>> = contentMutableFlow.asSharedFlow()

    init {
        downloadCoordinator.activeDownloadsFlow
            .onEach { activeDownloads ->
                val isDownloadCompleted = activeDownloads.any { it.value.state == EditionDownloadState.COMPLETED }
                if (isDownloadCompleted) load()
            }
            .launchIn(scope)

        editionsDeleter.deletedEditionFlow
            .onEach { load() }
            .launchIn(scope)
    }

    suspend fun load() {
        withOuterScopeContext(CoroutineContexts.main) {
            val downloadedEditions = editionsStandalone.editions.downloadedEditionsProvider.downloadedEditions()
            // If the edition provider is null, every entry is dropped and an empty list is
            // emitted.
            val editions = downloadedEditions.mapNotNull {
                editionsStandalone.editions.editionProvider?.let { editionProvider ->
                    editionProvider.editionAsync(
                        it.id,
                    )
                }
            }.sortedByDescending { it.date }
            contentMutableFlow.emit(editions)
        }
    }
}
