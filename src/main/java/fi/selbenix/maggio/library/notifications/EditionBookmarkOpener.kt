/*
 * Opens an edition at a given page from its string id; the id is parsed into a UUID, and the open
 * is launched on the main coroutine scope.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import java.util.UUID

class EditionBookmarkOpener {
    private val editionsInteractiveOpener = EditionsInteractiveOpener()

    fun openIssue(guid : String, page : Int) {
        // UUID.fromString throws IllegalArgumentException for a malformed guid, before anything is
        // launched.
        val editionUuid = UUID.fromString(guid)
        Scopes.main.launchWithOuterScope {
            editionsInteractiveOpener.openEditionById(editionUuid, page)
        }

    }
}
