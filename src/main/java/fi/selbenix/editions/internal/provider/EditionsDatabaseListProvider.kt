/*
 * Wraps a CatalogDatabase and a CatalogDatabaseUpdater behind one Mutex, which is also handed to
 * the database, so reads and catalog updates run one at a time. Reads switch to
 * CoroutineContexts.fs and take the lock, except editions, which returns a Paginator directly.
 * update runs at most one updater job at a time, and a successful run signals updateFlow.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Provides lists of editions from the catalog database
 */
class EditionsDatabaseListProvider(
    catalogsDatabasePath: String,
    editionsIssueListUrlTemplate: String,
    editionOrgs: List<String>,
    downloadQueue: IUrlDownloadQueue
) {

    private val mutex = Mutex()

    /**
     * With replay 0, one buffer slot and DROP_LATEST, a signal that arrives while the slot is full
     * is dropped, and later subscribers never see earlier signals.
     */
    private val mutableUpdateFlow = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_LATEST)
    val updateFlow: SharedFlow<Unit> = mutableUpdateFlow.asSharedFlow()

    private val catalogDatabase: CatalogDatabase =
        CatalogDatabase(
            editionOrgs,
            catalogsDatabasePath,
            mutex
        ).apply {
            // A failed open is only logged, so construction still succeeds.
            try {
                open()
            } catch (throwable: Throwable) {
                Log.warn(throwable)
            }
        }

    internal val catalogDatabaseUpdater =
        CatalogDatabaseUpdater(
            organizationURLs = editionOrgs.associateWith { editionsIssueListUrlTemplate.replace("{{org}}", it) },
            requestFactory = UrlAsyncFactory(downloadQueue),
            catalogDatabase = catalogDatabase
        )

    suspend fun edition(uuid: UUID): Edition? = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.edition(uuid)
        }
    }

    suspend fun editionCounts(productTags: List<String>?): Map<String, Map<String, Int>> = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.editionCounts(productTags)
        }
    }

    /**
     * Unlike the other reads, this neither switches context nor takes the mutex.
     */
    fun editions(productTags: List<String>?, after: Date?, before: Date?, pageSize: Int?): Paginator = catalogDatabase.editions(productTags, after, before, pageSize)

    suspend fun products(): List<EditionsProduct> = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.products()
        }
    }

    private var catalogUpdateJob: Job? = null

    /**
     * While catalogUpdateJob is set, callers get the running job back rather than starting
     * another.
     */
    suspend fun update(): Job = withOuterScopeContext(fsWriteContext) {
        catalogUpdateJob
            ?: launchWithOuterScope {
                try {
                    mutex.withLock {
                        // The signal is sent only if update returns without throwing, and it runs
                        // in a child coroutine so the update does not wait on emit.
                        catalogDatabaseUpdater.update()
                        // Notify listeners without blocking the update
                        async { mutableUpdateFlow.emit(Unit) }
                    }
                } finally {
                    // Clearing in finally lets a failed or cancelled update be retried by the next
                    // call.
                    catalogUpdateJob = null
                }
            }.also {
                catalogUpdateJob = it
            }
    }
}
