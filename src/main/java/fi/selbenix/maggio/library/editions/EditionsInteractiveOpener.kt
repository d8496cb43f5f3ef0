/*
 * Opens an edition from its UUID and hands it to the standalone editions tap handler. The edition
 * is resolved, the library view shows its product and suspends until that finishes, and only then
 * does the tap handler run. A missing editions service, edition or library controller ends the
 * call silently without an error.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.rx.valueResult
import fi.selbenix.editions.Edition
import fi.selbenix.editions.editionAsync
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.service.AppConfigUpdater

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

public class EditionsInteractiveOpener {
    private val appConfigUpdater: AppConfigUpdater = Provider.static.appConfigUpdater

    /**
     * Asks the current provider first. Only on a miss does it refresh the app config and asset
     * pack, then the feed, in that order, and retry. It gives null if the edition is still absent.
     */
    private suspend fun getEditionForUuidUpdatingIfNeeded(uuid: UUID, editionsStandalone: EditionsStandalone): Edition? {
        editionsStandalone.editions.editionProvider?.let {
            it.editionAsync(uuid)?.let {
                return it
            }
        }

        appConfigUpdater.updateAppConfigAndAssetPack()

        editionsStandalone.suspendUpdateFeed()

        return editionsStandalone.editions.editionProvider?.let {
            it.editionAsync(uuid)
        }
    }

    private suspend fun showEdition(edition: Edition) {
        val libraryViewController = Provider.libraryViewController.single.valueResult().getOrNull() ?: return

        // Resumes only when showProduct invokes its completion callback, so the tap handling waits
        // for the product view.
        return suspendCoroutine {
            libraryViewController.showProduct(edition.productTag, edition.id) { it.resume(Unit) }
        }
    }

    public suspend fun openEditionById(uuid: UUID, index: Int? = null) {
        // Without a resolved standalone editions instance there is nothing to open, so the call
        // returns without any UI.
        val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return

        val editionTapHandler = editionsStandalone.editionTapHandler

        val edition = getEditionForUuidUpdatingIfNeeded(uuid, editionsStandalone) ?: return

        showEdition(edition)
        // The optional index is passed through unchanged to the tap handler.
        editionTapHandler.handleTap(edition, index)
    }
}
