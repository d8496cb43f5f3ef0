/*
 * Tracks which bookmarks the user has picked while in edit mode and removes them one by one
 * through the gateway. Selection changes go out on one shared flow, and each finished batch of
 * removals goes out on another. Entering or leaving edit mode always empties the selection, and
 * edit mode is left on its own once allBookmarks becomes empty.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DeletionCoordinator(
    private val bookmarksGateway: BookmarksGateway,
    private val scope: CoroutineScope
) {

    /**
     * Receives the whole set removed by one deleteSelectedBookmarks call, only after every gateway
     * removal in it has completed.
     */
    private val mutableDeletedBookmarksSharedFlow = MutableSharedFlow<Set<Bookmark>>()
    val deletedBookmarksSharedFlow = mutableDeletedBookmarksSharedFlow.asSharedFlow()

    private val selected = mutableSetOf<Bookmark>()
    /**
     * Without replay, a selection emitted while no collector is subscribed is lost to later
     * subscribers.
     */
    private val selectedBookmarksMutableFlow = MutableSharedFlow<Set<Bookmark>>()
    val selectedBookmarksFlow = selectedBookmarksMutableFlow.asSharedFlow()

    var isInEditMode = false
        private set

    var allBookmarks: List<Bookmark> = emptyList()
        set(value) {
            field = value

            if (value.isEmpty()) {
                // Leaving edit mode here also clears the selection and emits it.
                setEditMode(false)
            }
        }

    val selectedBookmarks: Set<Bookmark>
        get() = selected

    // Suspends until the gateway reports that the bookmark has been removed
    private suspend fun deleteBookmark(bookmark: Bookmark) {
        // Resumes only when the gateway's callback runs, so deleteSelectedBookmarks removes
        // bookmarks strictly in sequence.
        suspendCoroutine { cont ->
            bookmarksGateway.removeBookmark(
                bookmark.pageNumber,
                bookmark.issueUuid
            ) { cont.resume(Unit) }
        }
    }

    private fun setEditMode(value: Boolean) {
        isInEditMode = value
        selected.clear()
        scope.launch { selectedBookmarksMutableFlow.emit(selected) }
    }

    fun deleteSelectedBookmarks() {
        scope.launch {
            // A snapshot, so the loop is unaffected by selection changes while it suspends. With
            // {A, B}: A is removed and {B} emitted, then B is removed and {} emitted, then {A, B}
            // goes to the deleted flow.
            val selectedCopy = selected.toSet()

            selectedCopy.forEach { bookmark ->
                deleteBookmark(bookmark)
                selected.remove(bookmark)
                selectedBookmarksMutableFlow.emit(selected)
            }

            mutableDeletedBookmarksSharedFlow.emit(selectedCopy)
        }
    }

    fun disableEditMode() {
        setEditMode(false)
    }

    fun enableEditMode() {
        setEditMode(true)
    }

    fun toggleBookmarkSelection(bookmark: Bookmark) {
        // A bookmark already selected is deselected, otherwise it is added.
        if (selected.contains(bookmark)) {
            selected.remove(bookmark)
        } else {
            selected.add(bookmark)
        }
        scope.launch { selectedBookmarksMutableFlow.emit(selected) }
    }

    /**
     * The delete toolbar's actions on this selection. Bookmarks have no select-all.
     */
    fun deleteBookmarksAction(adapter: EditionBookmarksAdapter): DeleteItemsToolbar.Listener =
        object : DeleteItemsToolbar.Listener {
            override fun onItemDeletionModeActivated() = enableEditMode()
            override fun onSelectButton() {}
            override fun onDeleteButton() = deleteSelectedBookmarks()
            override fun onDone() = disableEditMode()
            // Checks the adapter's list, not allBookmarks.
            override fun viewContainsItems() = adapter.bookmarks.isNotEmpty()
        }
}
