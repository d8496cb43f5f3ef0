package fi.selbenix.maggio.reader.bookmarks

/**
 * Stores the reader's page bookmarks; the app hands its implementation to Maggio.
 */
interface BookmarksGateway {

    fun interface BookmarksGatewayCallback {
        fun onCompletion(success: Boolean)
    }

    /**
     * Callers pass page numbers from 1 (index + 1); completion reports whether the change was
     * stored.
     */
    fun addBookmark(pageNumber: Int, title: String, issueUuid: String, completion: BookmarksGatewayCallback)

    /**
     * Answered synchronously, as the thumbnail grid asks it while building each cell.
     */
    fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean

    fun removeBookmark(pageNumber: Int, issueUuid: String, completion: BookmarksGatewayCallback)
}
