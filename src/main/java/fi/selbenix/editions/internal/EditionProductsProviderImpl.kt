/*
 * Exposes the edition product list from EditionsDatabaseListProvider through a callback. The
 * lookup and the callback run inside a coroutine launched on Scopes.main, and the result, null
 * included, is passed on unchanged.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionProduct
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionProductsProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
) : EditionProductsProvider {
    override fun products(callback: (List<EditionProduct>?) -> Unit) {
        Scopes.main.launch {
            callback(editionsDatabaseListProvider.products())
        }
    }
}
