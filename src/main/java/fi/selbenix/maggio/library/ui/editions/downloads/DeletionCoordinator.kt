/*
 * Holds the edit-mode state and selected editions for deleting downloads, and publishes each
 * selection change through a SharedFlow. Entering or leaving edit mode clears the selection.
 * Replacing allEditions with an empty list also leaves edit mode. deleteSelectedEditions hands a
 * copy of the current selection to EditionsDeleter.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsDeleter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class DeletionCoordinator(
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope
) {

    var isInEditMode = false
        private set

    /**
     * Insertion-ordered. The same mutable instance is emitted to collectors, so later changes are
     * visible through sets they already received.
     */
    val selectedEditions: MutableSet<Edition> = LinkedHashSet()

    private val selectedEditionsMutableFlow = MutableSharedFlow<Set<Edition>>()
    val selectedEditionsFlow: SharedFlow<Set<Edition>> = selectedEditionsMutableFlow.asSharedFlow()

    var allEditions: List<Edition> = emptyList()
        set(value) {
            field = value
            // With nothing left to delete, leave edit mode and clear the selection
            if (value.isEmpty()) {
                isInEditMode = false
                selectedEditions.clear()
                scope.launch { selectedEditionsMutableFlow.emit(selectedEditions) }
            }
        }

    /**
     * Both directions clear the selection, so a fresh edit session starts with nothing selected.
     */
    private fun setIsInEditMode(isEditing: Boolean) {
        isInEditMode = isEditing
        selectedEditions.clear()
        scope.launch { selectedEditionsMutableFlow.emit(selectedEditions) }
    }

    fun deleteSelectedEditions() {
        // A snapshot, so toggles made while the deletion runs don't change the batch being
        // deleted.
        val editions = selectedEditions.toSet()
        scope.launchWithOuterScope { editionsDeleter.deleteSelectedEditions(editions) }
    }

    fun disableEditMode() {
        setIsInEditMode(isEditing = false)
    }

    fun enableEditMode() {
        setIsInEditMode(isEditing = true)
    }

    fun toggleEditionSelection(edition: Edition) {
        if (edition in selectedEditions) {
            selectedEditions.remove(edition)
        } else {
            selectedEditions.add(edition)
        }
        scope.launchWithOuterScope { selectedEditionsMutableFlow.emit(selectedEditions) }
    }

    /**
     * Any selection counts as non-empty. For example, 2 of 5 selected clears all of them, and the
     * next call selects all 5.
     */
    fun toggleSelectAllEditions() {
        if (selectedEditions.isEmpty()) {
            selectedEditions.addAll(allEditions)
        } else {
            selectedEditions.clear()
        }
        scope.launchWithOuterScope { selectedEditionsMutableFlow.emit(selectedEditions) }
    }
}
