/*
 * Refreshes the on-disk editions and then updates the editions database, reporting success or
 * failure through a boolean callback from a coroutine launched on Scopes.main.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider
) {
    fun updateEditions(callback: (Boolean) -> Unit) {
        Scopes.main.launch {
            try {
                // Runs before the database update, which is awaited with join(), so true is
                // reported only after both steps return; any Exception from either step is logged
                // and reported as false.
                onDiskEditionsProvider.refresh()
                editionsDatabaseListProvider.update().join()
                callback.invoke(true)
            } catch (ex: Exception) {
                Log.error(ex)
                callback.invoke(false)
            }
        }
    }
}
