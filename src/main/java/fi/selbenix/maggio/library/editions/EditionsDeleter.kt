/*
 * Deletes downloaded editions through DownloadedEditionsManager and announces each deleted edition
 * on deletedEditionFlow.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsDeleter(
    private val downloadedEditionsManager: DownloadedEditionsManager,
) {
    /**
     * This flow has no replay or buffer, so editions emitted while nothing collects are dropped,
     * and emit waits for collectors.
     */
    private val deletedEditionMutableFlow = MutableSharedFlow<Edition>()
    val deletedEditionFlow: SharedFlow<Edition> = deletedEditionMutableFlow.asSharedFlow()

    suspend fun deleteEdition(edition: Edition) {
        downloadedEditionsManager.deleteEditionAsync(edition.id)
        // Emitting in a separate coroutine keeps deleteEdition from waiting on collectors.
        Scopes.main.launch {
            deletedEditionMutableFlow.emit(edition)
        }
    }

    suspend fun deleteSelectedEditions(editions: Collection<Edition>) {
        // Editions are deleted one at a time in iteration order, and an empty collection does
        // nothing.
        editions.forEach { deleteEdition(it) }
    }
}
