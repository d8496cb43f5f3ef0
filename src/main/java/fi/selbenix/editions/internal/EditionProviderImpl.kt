/*
 * Adapts EditionsDatabaseListProvider to the callback-based EditionProvider interface.
 * Single-edition and count lookups run in coroutines on Scopes.main and report through callbacks.
 * The editions listing is instead returned directly, as a Paginator that the database provider
 * builds from the same optional filters.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

internal class EditionProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider
) : EditionProvider {
    override fun edition(id: UUID, callback: (Edition?) -> Unit) {
        Scopes.main.launch {
            val result = editionsDatabaseListProvider.edition(id)
            callback.invoke(result)
        }
    }

    /**
     * The nullable filters and page size are passed through untouched, so the database provider
     * decides what a null means.
     */
    override fun editions(productTags: List<String>?, startDate: Date?, endDate: Date?, pageSize: Int?): Paginator {
        return editionsDatabaseListProvider.editions(productTags, startDate, endDate, pageSize)
    }

    override fun editionCounts(productTags: List<String>?, callback: (Map<String, Map<String, Int>>) -> Unit) {
        Scopes.main.launchWithOuterScope {
            val result = editionsDatabaseListProvider.editionCounts(productTags)
            callback.invoke(result)
        }
    }
}
