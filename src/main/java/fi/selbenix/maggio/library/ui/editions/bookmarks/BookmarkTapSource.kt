package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import kotlinx.coroutines.flow.SharedFlow

/**
 * A list whose bookmark cells can be tapped.
 */
interface BookmarkTapSource {
    val bookmarkTappedFlow: SharedFlow<Bookmark>
}
