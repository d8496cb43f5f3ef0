package fi.selbenix.maggio.library.news

/**
 * The fetch that the article sequence script calls: the response's status and body, or an error
 * description, as JSON.
 */
interface CustomFetchInterface {
    /**
     * The result is returned directly, so the call blocks until the response or error is known.
     */
    fun customFetch(urlString: String): String
}
