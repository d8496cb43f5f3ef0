package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.UUID
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Watches for changes in [EditionsDatabaseListProvider] and updates any locally stored
 * editions accordingly.
 */
internal class OnDiskEditionsUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
) {
    /**
     * Maps each on-disk edition id to the database edition found when the on-disk list last
     * changed; a null value means the database had no entry for that id at that time.
     */
    var onDiskEditions = mapOf<UUID, Edition?>()

    init {
        editionsDatabaseListProvider.updateFlow
            .onEach { checkUpdates() }
            .launchIn(Scopes.main)
        onDiskEditionsProvider.onDiskEditionFlow
            .onEach { editions -> getOnDiskEditions(editions) }
            .launchIn(Scopes.main)
    }

    private suspend fun getOnDiskEditions(editions: List<OnDiskEditionsProvider.OnDiskData>) {
        onDiskEditions = editions.associate { Pair(first = it.editionId, second = editionsDatabaseListProvider.edition(it.editionId)) }
    }

    private suspend fun checkUpdates() {
        // Fresh lookup of every stored id, compared below against the snapshot held in
        // onDiskEditions.
        val readEditions = onDiskEditions.keys.associateWith { editionsDatabaseListProvider.edition(it) }

        // Removal is decided from the snapshot's null values and from the fresh lookup in
        // readEditions.
        val removedEditions = onDiskEditions
            .filter { (id, edition) -> edition == null || readEditions[id] == null }
            .keys

        val versionedUpdatedEditions = onDiskEditions
            .filter { (id, edition) ->
                if (edition == null) {
                    // Snapshot nulls are already handled as removed editions.
                    return@filter false
                }

                // An id the database no longer returns is skipped here rather than re-downloaded.
                if (readEditions[id] == null) {
                    return@filter false
                }

                // Any difference in packageVersion counts, not only an increase.
                readEditions[id]!!.packageVersion != edition.packageVersion
            }
            .values
            .filterNotNull()

        val metadataUpdatedEditions = onDiskEditions
            .filter { (id, edition) ->
                if (edition == null) {
                    return@filter false
                }

                if (readEditions[id] == null) {
                    return@filter false
                }

                readEditions[id]!!.packageVersion == edition.packageVersion &&
                    readEditions[id]!!.metadataVersion != edition.metadataVersion
            }
            .values
            .filterNotNull()

        // Delete removed editions
        removedEditions.forEach {
            downloadedEditionsManager.deleteEditionAsync(it)
        }

        // Delete and (re)download editions that have updated content
        versionedUpdatedEditions.forEach {
            // The stored copy is deleted before the new download starts; the deletion is awaited,
            // so the download does not find the old copy still on disk.
            downloadedEditionsManager.deleteEditionAsync(it.id).await()

            // A failed download is only logged, so the remaining editions are still processed.
            try {
                editionPresenter.downloadEdition(it)
            } catch (e: Throwable) {
                Log.warn(e)
            }
        }

        // Delete and (re)download editions that have updated metadata
        metadataUpdatedEditions.forEach {
            downloadedEditionsManager.deleteEditionAsync(it.id).await()

            try {
                editionPresenter.downloadEdition(it)
            } catch (e: Throwable) {
                Log.warn(e)
            }
        }
    }
}
