/*
 * Tracks which editions are stored on disk and publishes them as a StateFlow. A refresh scans the
 * issues cache directory on the background dispatcher, deletes subdirectories whose names don't
 * parse as UUIDs, and builds one OnDiskData per remaining directory. It then switches to the main
 * dispatcher to replace the in-memory map and push its values to the flow.
 * updateOnDiskStateForIssue edits the same map directly on the main thread, and every change ends
 * with a publish.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class OnDiskEditionsProvider(
    private val context: Context,
    mainExecutor: Executor,
    backgroundExecutor: Executor,
    private val storageLocation: StorageOption,
) {
    private val backgroundExecutorDispatcher = backgroundExecutor.asCoroutineDispatcher()
    private val mainExecutorDispatcher = mainExecutor.asCoroutineDispatcher()

    private val _onDiskEditionFlow =
        MutableStateFlow<List<OnDiskData>>(emptyList())
    val onDiskEditionFlow = _onDiskEditionFlow.asStateFlow()

    /**
     * isReadyToBePreparedForPresentation comes from a "readyToBePreparedForPresentation" marker
     * file inside the edition's directory, and downloadDate comes from that directory's
     * last-modified time.
     */
    data class OnDiskData(
        val editionId: UUID,
        var isReadyToBePreparedForPresentation: Boolean,
        var downloadDate: Date?,
    )

    /**
     * Suspends until the scan has finished and the new state has been published.
     */
    suspend fun refresh() {
        withContext(backgroundExecutorDispatcher) {
            refreshIssues()
        }
    }

    /**
     * Callback form of refresh: completion runs in the main scope only after refreshIssues
     * returns.
     */
    fun refresh(completion: () -> Unit) {
        Scopes.main.launch {
            refreshIssues()
            completion()
        }
    }

    /**
     * Each subdirectory name is taken as a candidate edition id. Plain files are ignored, and a
     * missing directory or a failed listing yields an empty list.
     */
    private fun onDiskIssueGuids(issuesCacheDir: File?): List<String> {
        return if (issuesCacheDir == null || !issuesCacheDir.exists()) {
            listOf()
        } else {
            issuesCacheDir.listFiles()
                ?.filter { it.isDirectory }
                ?.map { it.name }
                ?: listOf()
        }
    }

    private fun readyToBePreparedForPresentationGuids(issuesCacheDir: File?): List<String> {
        return if (issuesCacheDir == null || !issuesCacheDir.exists()) listOf()
        else issuesCacheDir.listFiles()
            ?.filter {
                it.isDirectory && File(
                    it,
                    "readyToBePreparedForPresentation"
                ).exists()
            }
            ?.map { it.name }
            ?: listOf()
    }

    /**
     * Written only by refreshIssues and updateOnDiskStateForIssue, each of which republishes
     * afterwards.
     */
    private var mutableOnDiskEditions = mutableMapOf<UUID, OnDiskData>()

    private suspend fun refreshIssues() {
        withOuterScopeContext(backgroundExecutorDispatcher) {
            val issuesCacheDir = DataStorage.issuesCacheDir(context, storageLocation)
            val guids = issuesCacheDir?.let { onDiskIssueGuids(it).toMutableList() }.orEmpty()
            val ready = issuesCacheDir?.let { readyToBePreparedForPresentationGuids(it) }.orEmpty()
            val successfulList = mutableListOf<Pair<String, UUID>>()
            // A name such as "tmp" makes UUID.fromString throw, so that directory is deleted and
            // left out of the result.
            guids.forEach { guid ->
                try {
                    val uuid = UUID.fromString(guid)
                    successfulList.add(Pair(guid, uuid))
                } catch (exception: Exception) {
                    // Directories whose names aren't edition ids are removed
                    issuesCacheDir?.let {
                        Helpers.deleteDirectory(File(it, guid))
                    }
                }
            }
            val onDiskEditions = successfulList.map { (guid, uuid) ->
                val isReady = ready.contains(guid)
                val diskDate = issuesCacheDir?.let { File(it, guid).lastModified() }
                uuid to OnDiskData(uuid, isReady, diskDate?.let { Date(it) })
            }
                .toMap()
                .toMutableMap()
            // The map is replaced as a whole, so entries added by updateOnDiskStateForIssue while
            // the scan was running are dropped unless their directories were found.
            withOuterScopeContext(mainExecutorDispatcher) {
                mutableOnDiskEditions = onDiskEditions
                publishOnDiskEditions()
            }
        }
    }

    /**
     * Returns a copy of the map, so callers can't add or remove entries in the internal one.
     */
    val onDiskEditions: Map<UUID, OnDiskData>
        get() {
            return mutableOnDiskEditions.toMap()
        }

    private fun publishOnDiskEditions() {
        // StateFlow drops a value equal to the current one, so a refresh that finds the same data
        // emits nothing new.
        _onDiskEditionFlow.value = mutableOnDiskEditions.values.toList()
    }

    fun updateOnDiskStateForIssue(
        issueId: UUID,
        isOnDisk: Boolean,
        isReadyToBePreparedForPresentation: Boolean,
        downloadDate: Date?,
    ) {
        // Requires the main thread, because this map is otherwise modified only from the main
        // dispatcher.
        Assertions.assertMainThread()

        if (isOnDisk) {
            var editionOnDiskData = mutableOnDiskEditions[issueId]
            if (editionOnDiskData == null) {
                editionOnDiskData =
                    OnDiskData(issueId, isReadyToBePreparedForPresentation, downloadDate)
                mutableOnDiskEditions[issueId] = editionOnDiskData
            }

            // An existing date is kept when a new non-null date arrives. With stored D1 and new
            // D2, D1 stays; with stored null and new D2, the result is D2; a new null clears the
            // date.
            if (editionOnDiskData.downloadDate == null || downloadDate == null) {
                editionOnDiskData = editionOnDiskData.copy(downloadDate = downloadDate)
            }

            mutableOnDiskEditions[issueId] = editionOnDiskData.copy(
                isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation
            )
        } else {
            // isOnDisk false drops the entry whatever the other arguments are.
            mutableOnDiskEditions.remove(issueId)
        }

        publishOnDiskEditions()
    }
}
