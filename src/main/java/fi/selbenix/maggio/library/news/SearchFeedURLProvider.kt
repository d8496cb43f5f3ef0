/*
 * Builds a search feed URL by form-encoding the query as UTF-8, which turns spaces into "+", and
 * replacing every {{query}} in the template with it.
 */
package fi.selbenix.maggio.library.news

import java.net.URLEncoder

internal class SearchFeedURLProvider(private val urlTemplate: String) {

    fun getUrl(queryContent: String): String {
        val encodedQuery = URLEncoder.encode(queryContent, "utf-8")

        return urlTemplate.replace("{{query}}", encodedQuery)
    }
}
