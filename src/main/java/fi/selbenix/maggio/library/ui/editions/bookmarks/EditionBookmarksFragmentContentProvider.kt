/*
 * Exposes bookmarks from BookmarksProvider as a SharedFlow: load asks the provider, then emits the
 * result on the given scope, with null becoming an empty list. The deletion handler only calls
 * load again, so collectors get the refreshed list.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionBookmarksFragmentContentProvider(
    private val bookmarksProvider: BookmarksProvider,
    private val scope: CoroutineScope
) {
    /**
     * With no replay or buffer, an emission with no active collector is dropped, so subscribe
     * before calling load.
     */
    private val bookmarksMutableSharedFlow = MutableSharedFlow<List<Bookmark>>()

    val bookmarksFlow: SharedFlow<List<Bookmark>> = bookmarksMutableSharedFlow.asSharedFlow()

    /** Reloads the list once bookmarks are deleted. */
    fun handleDeletedBookmarks(): suspend (Set<Bookmark>) -> Unit = { load() }

    fun load() {
        bookmarksProvider.load { bookmarks ->
            scope.launch {
                bookmarksMutableSharedFlow.emit(bookmarks.orEmpty())
            }
        }
    }
}
