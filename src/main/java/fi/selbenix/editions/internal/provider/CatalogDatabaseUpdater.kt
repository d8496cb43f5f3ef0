/*
 * Refreshes the catalog's per-organization databases from their URLs, then opens them. `update`
 * prepares the databases, runs one `OrganizationDatabaseUpdater` per organization in parallel and
 * waits for all of them, then opens the databases. If opening throws `IllegalStateException`, the
 * whole pass runs once more with retry turned off.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.withOuterScopeContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class CatalogDatabaseUpdater internal constructor(
    private val organizationURLs: Map<String, String>,
    private val requestFactory: UrlAsyncFactory,
    internal val catalogDatabase: CatalogDatabase
) {
    internal suspend fun updateOrganizationDatabases(scope: CoroutineScope)
    {
        organizationURLs.entries.mapNotNull {
            // Organizations for which the catalog has no database are dropped here, so their URLs
            // are never fetched.
            val organizationDB = catalogDatabase.getOrganizationDB(it.key) ?: return@mapNotNull null

            OrganizationDatabaseUpdater(it.value, requestFactory, organizationDB)
        }.map {
            Log.info("updating ${it.url}....")
            // Each update starts as a child of the caller's scope, and `awaitAll` suspends until
            // every one has finished.
            scope.async { it.update() }
        }.awaitAll()
    }

    suspend fun update(allowRetry: Boolean = true) {
        withOuterScopeContext(context = fsWriteContext) {
            val context = SupervisorJob() + Dispatchers.Main
            withOuterScopeContext(context = context) {
                catalogDatabase.prepareDatabases()
            }

            updateOrganizationDatabases(scope = this)
            try {
                withOuterScopeContext(context = context) {
                    catalogDatabase.openDatabases()
                }
            } catch (e: IllegalStateException) {
                Log.error(e)
                if (allowRetry) {
                    Log.debug { "Opening databases failed, updating and trying again" }
                    // This call passes false, so there are at most two passes before giving up.
                    update(allowRetry = false)
                } else {
                    Log.error { "Opening databases failed, giving up" }
                }
            }
        }
    }
}
