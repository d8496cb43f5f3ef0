package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

/**
 * Hands the library's bookmarks to the e-paper reader.
 */
fun Maggio.injectBookmarksGateway(bookmarksGateway: BookmarksGateway) {
    setBookmarksGateway(bookmarksGateway)
}
