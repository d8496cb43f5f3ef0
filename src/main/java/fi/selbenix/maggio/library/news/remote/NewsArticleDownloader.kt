/*
 * Downloads one news article by id and parses it: downloadArticle appends the id to the base URL
 * and fetches the bytes into memory, then parseArticle decodes them as UTF-8 and hands the text to
 * parseArticleBlock on the CPU context.
 */
package fi.selbenix.maggio.library.news.remote

import android.net.Uri
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.maggio.library.news.NewsArticle
import java.net.URL
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

internal class NewsArticleDownloader(private val baseUrl: URL, private val urlAsyncFactory: UrlAsyncFactory) {
    private suspend fun parseArticle(rawData: ByteArray?): NewsArticle {
        // A null body means the download produced nothing, so this fails with an exception instead
        // of trying to parse it.
        if (rawData == null) {
            throw Exception("No article data downloaded")
        }

        val data = rawData.toString(Charsets.UTF_8)
        return withContext(CoroutineContexts.cpu) { parseArticleBlock(data) }
    }

    suspend fun downloadArticle(id: String): NewsArticle {
        val uri = Uri.parse(baseUrl.toString()).buildUpon()
        uri.appendPath(id)
        val url = uri.build().toString()

        val data = urlAsyncFactory.makeMemory(url).bytes
        return parseArticle(data).apply {
            overriddenPublisherId = id
        }
    }
}
