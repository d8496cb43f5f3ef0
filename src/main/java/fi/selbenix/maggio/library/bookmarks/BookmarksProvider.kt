/*
 * Keeps a user's bookmark list for the bookmarks endpoint, cached as JSON in SharedPreferences so
 * that a list is available as soon as the object is built. load fetches the whole list with a
 * bearer token and an ETag, while addBookmark and removeBookmark send POST and DELETE requests
 * whose listeners update the cache when they finish. Until an edit finishes, its bookmark sits in
 * a pending list and a counter stays raised, so lastBookmarks already shows the change and load
 * results are dropped instead of overwriting it. A 403 on any request refreshes the token and
 * repeats the same call.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class BookmarksProvider(
    private val url: URL,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val userProfile: UserProfile,
    private val authorizationTokenRefresher: AuthorizationTokenRefresher
) : BookmarksGateway {

    /**
     * Shape of the GET response body; Gson fills bookmarks from the JSON key of the same name.
     */
    data class BookmarksResponse(
        @SerializedName("bookmarks") val bookmarks: List<Bookmark>
    )

    companion object {
        private const val PERSISTENT_BOOKMARKS_KEY = "saved_bookmarks"
    }

    /**
     * Number of add and remove requests queued but not yet finished. It is raised before queueing
     * and lowered first thing in each edit listener, and while it is above zero, load's callback
     * returns without updating the cache or calling back.
     */
    private var editRequestsCount = 0

    /**
     * Callback of the latest load call, read when the response arrives, so a later load replaces
     * it for any response still in flight.
     */
    private lateinit var completion: (list: List<Bookmark>?) -> Unit
    /**
     * Edits in flight, which lastBookmarks merges with the cache; removals match cached entries by
     * issue and page only, since Bookmark.equals ignores description and thumbnail.
     */
    private val bookmarksBeingAdded = mutableListOf<Bookmark>()
    private val bookmarksBeingRemoved = mutableListOf<Bookmark>()
    /**
     * ETag of the last parsed response, sent as If-None-Match; a 304 reply is neither 200/206 nor
     * 403, so the callback gets the cached list unchanged.
     */
    private var eTag: String? = null

    init {
        // Load cached bookmarks
        loadPersistedBookmarks()
    }

    private fun createDownload() : URLDownload {
        val download = downloadQueue
            .urlDownloadFactory
            .downloadToMemory(url)

        val token = userProfile.authorization
        // Without a token the error is only logged, and the request is still sent with no
        // Authorization header.
        token?.let {
            download.setRequestHeader("Authorization", "Bearer $token")
        } ?: run {
            Log.error("Authorization token is needed to access bookmarks endpoint")
        }

        return download
    }

    private fun loadPersistedBookmarks() {
        // Runs from init, before the declaration of _lastBookmarks further down; its null
        // initializer is the field's default value, for which the compiler emits no assignment,
        // so the loaded value is kept.
        val bookmarksListType = object : TypeToken<ArrayList<Bookmark?>>() {}.type
        // With nothing stored, getString gives null and Gson returns null for it, so
        // _lastBookmarks stays null until a load or an add succeeds.
        _lastBookmarks = Gson().fromJson<List<Bookmark>>(preferences.getString(PERSISTENT_BOOKMARKS_KEY, null), bookmarksListType)
    }

    private fun persistBookmarks() {
        val bookmarksJson = Gson().toJson(_lastBookmarks)
        // apply commits to memory at once and writes to disk in the background, so failures are
        // not reported here.
        preferences.edit().putString(PERSISTENT_BOOKMARKS_KEY, bookmarksJson).apply()
    }

    override fun addBookmark(
        pageNumber: Int,
        title: String,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"

        // Keys match Bookmark's serialized names; no thumbnail is sent, and the local copy below
        // has a null thumbnail.
        val jsonBody = Gson().toJson(
            hashMapOf(
                "description" to title,
                "issue_uuid" to issueUuid,
                "page_number" to pageNumber,
            )
        )
        download.setBytesToUpload(jsonBody.toByteArray(Charset.forName("UTF-8")))

        val bookmark = Bookmark(title, issueUuid, pageNumber, null)
        download.listener = AddBookmarkListener(
            this,
            bookmark,
            completion,
            pageNumber,
            issueUuid,
            title
        )
        // Counter and pending list change before queueing, so isPageBookmarked reports the page as
        // bookmarked immediately.
        ++editRequestsCount
        bookmarksBeingAdded.add(bookmark)
        downloadQueue.queueDownload(download)
    }

    private var _lastBookmarks: List<Bookmark>? = null
    val lastBookmarks: List<Bookmark>?
        get() {
            if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
                return _lastBookmarks
            }

            // Pending adds come first, then cached entries not pending removal. Example: cache [A
            // p3, B p5], adding C p7 and removing p5 gives [C, A].
            val computedBookmarks = mutableListOf<Bookmark>()
            computedBookmarks.addAll(bookmarksBeingAdded)

            _lastBookmarks?.let {
                for (bookmark in it) {
                    if (!bookmarksBeingRemoved.contains(bookmark)) {
                        computedBookmarks.add(bookmark)
                    }
                }
            }
            return computedBookmarks
        }

    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean {
        return (lastBookmarks?.any {
            it.issueUuid == issueUuid && it.pageNumber == pageNumber
        }) ?: false
    }

    fun load(completion: (list: List<Bookmark>?) -> Unit) {
        this.completion = completion

        val download = createDownload()
        // Allow caching if we have a stored etag
        this.eTag?.let {
            download.setRequestHeader("If-None-Match", it)
        }

        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                // Skips parsing and the callback entirely, so a load that overlaps an edit reports
                // nothing.
                if (editRequestsCount > 0) {
                    return
                }
                var contents: BookmarksResponse? = null
                // Only a successful 200 or 206 is parsed; a parse error is logged and treated like
                // no new data.
                if (success && (download.httpStatusCode == HttpURLConnection.HTTP_OK || download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL)) {
                    try {
                        val responseType = object : TypeToken<BookmarksResponse>() {}.type
                        contents = Gson().fromJson<BookmarksResponse>(download.responseAsUTF8String, responseType)
                        eTag = download.etag
                    } catch (e: Exception) {
                        Log.error(e)
                        contents = null
                    }
                } else if (download.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Retries the whole load with the same callback once the token is refreshed.
                    authorizationTokenRefresher.refresh { success ->
                        if (success) {
                            load(completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            this@BookmarksProvider.completion(lastBookmarks)
                        }
                    }
                }

                contents?.let {
                    this@BookmarksProvider._lastBookmarks = it.bookmarks
                    persistBookmarks()
                }
                // Reports the merged view, so failed or unchanged responses still hand back the
                // cached list with pending edits applied.
                this@BookmarksProvider.completion(lastBookmarks)
            }
        }
        downloadQueue.queueDownload(download)
    }

    fun refresh() {
        // Don't allow loading changes if there is still unfinished editing requests
        if (editRequestsCount > 0) {
            return
        }
        // The empty callback means a refresh only updates and persists the cache.
        load { }
    }

    override fun removeBookmark(
        pageNumber: Int,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.DELETE
        download.contentType = "application/json"

        val deletionsItem = hashMapOf(
            "issue_uuid" to issueUuid,
            "page_number" to pageNumber,
        )
        val deletionsList = listOf(deletionsItem)
        val deletionsMap = hashMapOf("deletions" to deletionsList)

        val jsonBody = Gson().toJson(deletionsMap)

        download.setBytesToUpload(jsonBody.toByteArray(Charset.forName("UTF-8")))

        // Description is left empty because only issue and page take part in matching.
        val bookmark = Bookmark(String(), issueUuid, pageNumber, null)
        download.listener = RemoveBookmarkListener(
            this,
            bookmark,
            completion,
            pageNumber,
            issueUuid
        )
        ++editRequestsCount
        bookmarksBeingRemoved.add(bookmark)
        downloadQueue.queueDownload(download)
    }

    /**
     * Ends an add request: on success the bookmark joins the cached list; on 403 the token is
     * refreshed and the add is sent again.
     */
    private class AddBookmarkListener(
        private val provider: BookmarksProvider,
        private val bookmark: Bookmark,
        private val completion: BookmarksGateway.BookmarksGatewayCallback,
        private val pageNumber: Int,
        private val issueUuid: String,
        private val title: String,
    ) : URLDownload.Listener() {
        override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
            // Pending state is cleared before the status is checked, so a retry after a 403 goes
            // through addBookmark and registers itself again.
            --provider.editRequestsCount
            provider.bookmarksBeingAdded.remove(bookmark)
            if (download.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                provider.authorizationTokenRefresher.refresh { refreshed ->
                    if (refreshed) {
                        provider.addBookmark(pageNumber, title, issueUuid, completion)
                    } else {
                        completion.onCompletion(false)
                    }
                }
                return
            }
            // A failed transfer or any non-2xx status reports false and leaves the cache as it
            // was.
            val added = success && download.httpStatusCode in 200..299
            if (added) {
                // The new bookmark goes to the front and any entry for the same issue and page is
                // replaced. Example: cache [A p3], adding B p5 gives [B, A], and a new add at p3
                // then gives [new p3, B].
                provider._lastBookmarks = listOf(bookmark) + provider._lastBookmarks.orEmpty().filter { it != bookmark }
                provider.persistBookmarks()
            }
            completion.onCompletion(added)
        }
    }

    /**
     * Ends a remove request: on success the bookmark leaves the cached list; on 403 the token is
     * refreshed and the removal is sent again.
     */
    private class RemoveBookmarkListener(
        private val provider: BookmarksProvider,
        private val bookmark: Bookmark,
        private val completion: BookmarksGateway.BookmarksGatewayCallback,
        private val pageNumber: Int,
        private val issueUuid: String,
    ) : URLDownload.Listener() {
        override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
            --provider.editRequestsCount
            provider.bookmarksBeingRemoved.remove(bookmark)
            if (download.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                provider.authorizationTokenRefresher.refresh { refreshed ->
                    if (refreshed) {
                        provider.removeBookmark(pageNumber, issueUuid, completion)
                    } else {
                        completion.onCompletion(false)
                    }
                }
                return
            }
            // A failed transfer or any non-2xx status reports false and leaves the cache as it
            // was.
            val removed = success && download.httpStatusCode in 200..299
            if (removed) {
                // A null cache stays null; otherwise every entry with the same issue and page is
                // dropped.
                provider._lastBookmarks = provider._lastBookmarks?.filter { it != bookmark }
                provider.persistBookmarks()
            }
            completion.onCompletion(removed)
        }
    }
}
