/*
 * Keeps a local organization catalog database current from a server. With no stored metadata,
 * update() downloads the full catalog; otherwise it requests a diff keyed by the stored issues
 * hash and generation. Both requests run on the network context. The response's Content-Type
 * decides whether the body is applied as a diff or written over the database file, both on the
 * file-write context. Exceptions from a request or its processing are logged as warnings and not
 * propagated.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import kotlinx.coroutines.withContext

internal class OrganizationDatabaseUpdater(
    val url: String,
    val requestFactory: UrlAsyncFactory,
    val organizationCatalogDatabase: OrganizationCatalogDatabase
) {
    /**
     * Derived from the response's Content-Type; UNKNOWN responses are dropped without any log
     * entry.
     */
    enum class ResponseType {
        DIFF,
        SQLITE3,
        UNKNOWN
    }

    suspend fun update() {
        val metadata = organizationCatalogDatabase.metadata()
        if (metadata == null) {
            startFullCatalogUpdate()
        } else {
            startDiffCatalogUpdate(metadata.issuesHash, metadata.generation)
        }
    }

    private suspend fun processDBResponse(response: URLDownloadMemoryResponse) {
        when (response.responseType) {
            ResponseType.DIFF -> processDiffDBResponse(response.bytes)
            ResponseType.SQLITE3 -> processFullDBResponse(response.bytes)
            else -> Unit
        }
    }

    private suspend fun processDiffDBResponse(bytes: ByteArray) {
        withContext(fsWriteContext) {
            // A diff that can't be applied falls back to downloading the whole catalog
            if (!organizationCatalogDatabase.applyDiff(bytes.decodeToString())) {
                // startFullCatalogUpdate switches to the network context itself, even though it is
                // called here from the file-write context.
                startFullCatalogUpdate()
            }
        }
    }

    /**
     * Overwrites the file at the database's path with the downloaded bytes; a failed save is only
     * logged and never retried.
     */
    private suspend fun processFullDBResponse(bytes: ByteArray) {
        withContext(fsWriteContext) {
            val didSaveDBFile = Helpers.saveBytesToDisk(File(organizationCatalogDatabase.path), bytes)
            if (!didSaveDBFile) {
                Log.error("Error saving catalog DB")
            }
        }
    }

    /**
     * Matches the header by exact string equality, so any other value, including one with extra
     * parameters, maps to UNKNOWN.
     */
    private val URLDownloadMemoryResponse.responseType: ResponseType
        get() =
            when (this.responseHeader("Content-Type")) {
                "application/x-richie-sqlite-diff" -> ResponseType.DIFF
                "application/vnd.sqlite3" -> ResponseType.SQLITE3
                else -> ResponseType.UNKNOWN
            }

    private suspend fun startDiffCatalogUpdate(issuesHash: String, generation: String) {
        withContext(CoroutineContexts.network) {
            // A trailing slash is removed first, so base "cat/" with hash "h1" and generation "7"
            // becomes "cat/diff/h1?generation=7".
            val diffURL = url.removeSuffix("/") + "/diff/${issuesHash}" + "?generation=${generation}"
            RichieErrorReporting.addBreadcrumb("Diff URL: $diffURL")
            try {
                val diffResponse = requestFactory.makeMemory(diffURL)
                processDBResponse(response = diffResponse)
            } catch (error: Exception) {
                Log.warn("Error getting diff for organization catalog: ${organizationCatalogDatabase.organization} - ${error.localizedMessage}")
            }
        }
    }

    /**
     * Also reached when a diff can't be applied, so one update() call can make two requests.
     */
    private suspend fun startFullCatalogUpdate() {
        withContext(CoroutineContexts.network) {
            RichieErrorReporting.addBreadcrumb("Full catalog URL: $url")
            try {
                val fullCatalogResponse = requestFactory.makeMemory(url)
                processDBResponse(response = fullCatalogResponse)
            } catch (error: Exception) {
                Log.warn("Error updating organization catalog: ${organizationCatalogDatabase.organization} - ${error.localizedMessage}")
            }
        }
    }
}
