/*
 * Fetches news articles and their assets over HTTP, looking first in an in-memory article cache
 * and then in an optional persistent NewsCache before opening a connection. Concurrent Single
 * requests for one article URL reuse the same Single until it succeeds or fails. Downloaded bodies
 * are read fully into memory, optionally transformed, parsed from JSON and, when a content hash is
 * known, kept in the memory cache. HTML and asset requests return NewsNetworkingResult values that
 * separate HTTP status errors, download exceptions and missing content.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.os.SystemClock
import android.webkit.MimeTypeMap
import androidx.annotation.VisibleForTesting
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.chromium.net.CronetEngine
import java.io.OutputStream

/**
 * Maps a photo URL to the URL to download instead; fetchArticleAsset calls it only for photos
 * whose canScale is true.
 */
public typealias ScaledUrlProvider = (original: String) -> String

public class NewsNetworking(
    private val connectionProvider: NewsNetworkingConnectionProvider,
    private val feedTransformer: FeedTransformer?,
    private val remoteArticlesDownloadBaseUrl: URL,
    private val newsCache: NewsCache?,
    private val scaledUrlProvider: ScaledUrlProvider,
) {
    /**
     * Written only by cache and read only by findCached, both while holding articleCacheLock.
     */
    private val articleCache = ArticleCache()
    private val articleCacheLock = ReentrantLock()

    // In-flight article requests keyed by URL, shared until they complete.
    private val singleCache: MutableMap<String, Single<NewsNetworkingArticleData>> = mutableMapOf()
    /**
     * Held across both the lookup and the insert in articleFeedArticle, so two callers cannot each
     * create a Single for the same URL.
     */
    private val singleCacheLock = ReentrantLock()
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    public fun articleFeedArticle(sectionFeedArticle: NewsArticle): Single<NewsNetworkingArticleData> =
        articleFeedArticle(sectionFeedArticle.publisherId, sectionFeedArticle.contentHash)

    public fun articleFeedArticle(articleId: NewsArticleIdentification): Single<NewsNetworkingArticleData> =
        articleFeedArticle(articleId.publisherId, articleId.contentHash)

    /**
     * The URL is built under the lock and serves as the map key, so a null and a non-null content
     * hash for one publisher give separate entries.
     */
    public fun articleFeedArticle(publisherId: String, contentHash: String?): Single<NewsNetworkingArticleData> {
        singleCacheLock.withLock {
            val url = urlForArticle(publisherId, contentHash)
            val single = singleCache[url]
            if (single != null) {
                return single
            }

            // The work is done by fetchArticle on the computation scheduler, and the result is
            // delivered on the UI scheduler; a null article becomes an error that names the URL.
            return Singles
                .fromClosure<NewsNetworkingArticleData>({ fulfill, reject ->
                    val fetchedArticle = fetchArticle(publisherId, contentHash)
                    if (fetchedArticle != null) {
                        fulfill(fetchedArticle)
                    } else {
                        reject(Exception("Article $publisherId/$contentHash not found at $url"))
                    }
                })
                .doOnEvent { _, _ ->
                    singleCacheLock.withLock {
                        // doOnEvent runs on success and on error, so a finished Single is dropped
                        // and the next call starts a new fetch.
                        singleCache.remove(url)
                    }
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(UiScheduler.scheduler)
                .also {
                    // Stored while the lock is still held and before anyone subscribes.
                    singleCache[url] = it
                }
        }
    }

    /**
     * The key uses the publisherId parsed from the article together with the requested hash; the
     * uptime stamp is what findCached's age purge compares against.
     */
    private fun cache(data: NewsNetworkingArticleData, contentHash: String): Unit =
        articleCacheLock.withLock {
            articleCache.store(
                key = ArticleCache.CacheKey(data.article.publisherId, contentHash),
                value = ArticleCache.CachedArticle(SystemClock.uptimeMillis(), data),
            )
            // Called after every store, so the size limit is enforced on each insert.
            articleCache.limitSize(100)
        }

    private fun connectionFromArticle(publisherId: String, contentHash: String?): HttpURLConnection =
        URL(urlForArticle(publisherId, contentHash)).let { connectionFromUrl(it) }

    /**
     * The cast assumes the provider returns an HTTP connection; anything else throws
     * ClassCastException, which callers catch as a download error.
     */
    private fun connectionFromUrl(url: URL): HttpURLConnection =
        (connectionProvider.openConnection(url) as (HttpURLConnection)).apply {
            useCaches = true
            connect()
        }

    /**
     * The whole body is buffered before parsing, and download closes the input stream.
     */
    private fun downloadArticle(inputStream: InputStream): NewsNetworkingArticleData {
        val buffer = ByteArrayOutputStream()
        download(inputStream, buffer)
        val data = buffer.toByteArray()
        return parseArticle(data)
    }

    /**
     * Uses the same source order as fetchArticle, but reports status codes and exceptions instead
     * of returning null; block runs on whichever article is found first. Only exceptions from the
     * network branch, including those thrown by block there, are caught.
     */
    private fun fetchArticleContent(
        publisherId: String,
        contentHash: String?,
        block: (NewsNetworkingArticleData) -> NewsNetworkingResult,
    ): NewsNetworkingResult {
        return findCached(publisherId, contentHash)?.let { article ->
            return block(article)
        } ?: run {
            // A null from the persistent cache means not stored or unparseable, and falls through
            // to the network.
            return newsCache?.let { newsCache ->
                runBlockingWithOuterScope {
                    newsCache.loadCachedArticle(
                        publisherId = publisherId,
                        contentHash = contentHash,
                        newsNetworking = this@NewsNetworking,
                    )
                }
            }?.let { article ->
                return block(article)
            } ?: run {
                return try {
                    val connection = connectionFromArticle(publisherId, contentHash)
                    val status = connection.responseCode
                    // Any status of 300 or more, for example 304 or 404, ends here as HttpError
                    // carrying that code.
                    if (status >= 300) {
                        connection.disconnect()
                        return NewsNetworkingResult.HttpError(status)
                    }
                    downloadArticle(connection.inputStream).let { article ->
                        if (contentHash != null) {
                            cache(article, contentHash)
                        }

                        block(article)
                    }
                } catch (ex: Exception) {
                    Log.error(ex)
                    NewsNetworkingResult.DownloadError(ex)
                }
            }
        }
    }

    /**
     * Expiry is driven by lookups: each call first passes the current uptime and a 10 000 ms age
     * to removeArticlesOlderThan, then reads.
     */
    private fun findCached(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        if (contentHash == null) {
            return null
        }

        return articleCacheLock.withLock {
            articleCache.removeArticlesOlderThan(ageMS = 10_000, now = SystemClock.uptimeMillis())
            val key = ArticleCache.CacheKey(publisherId, contentHash)
            articleCache.article(key)?.article
        }
    }

    /**
     * The bytes are decoded as UTF-8 and passed through the transformer if present; the returned
     * data still holds the original untransformed bytes. Malformed JSON throws, which
     * loadCachedArticle turns into null and the network paths catch.
     */
    @VisibleForTesting
    @Throws(Exception::class)
    internal fun parseArticle(data: ByteArray): NewsNetworkingArticleData =
        String(data, StandardCharsets.UTF_8).let { dataString ->
            val transformedDataString = feedTransformer?.transformArticle(dataString) ?: dataString
            NewsFeedParser.singleArticleGson().fromJson(transformedDataString, NewsArticleFeedArticle::class.java)
                .also {
                    // rawValues come from the transformed string, so they match the fields Gson
                    // parsed.
                    it.rawValues = transformedDataString.parseArticleFields()
                }.let { article ->
                    NewsNetworkingArticleData(
                        article = article,
                        data = data,
                    )
                }
        }

    /**
     * publisherId is appended without escaping, while contentHash is escaped as a query value; a
     * base ending in /articles with "p1" and "abc" gives /articles/p1?content_hash=abc.
     */
    private fun urlForArticle(publisherId: String, contentHash: String?): String =
        Uri.parse(remoteArticlesDownloadBaseUrl.toString())
            .buildUpon()
            .apply {
                appendEncodedPath(publisherId)
                if (contentHash != null) {
                    appendQueryParameter("content_hash", contentHash)
                }
            }
            .build()
            .toString()

    /**
     * Same lookup order as fetchArticleContent, but every failure, including a status of 300 or
     * more, collapses to null.
     */
    public fun fetchArticle(publisherId: String, contentHash: String?): NewsNetworkingArticleData? =
        findCached(publisherId, contentHash) ?: run {
            newsCache?.let { newsCache ->
                runBlockingWithOuterScope {
                    newsCache.loadCachedArticle(publisherId, contentHash, this@NewsNetworking)
                }
            } ?: run {
                try {
                    val connection = connectionFromArticle(publisherId, contentHash)
                    when (connection.responseCode) {
                        in 300..Int.MAX_VALUE -> {
                            connection.disconnect()
                            null
                        }
                        else -> {
                            downloadArticle(connection.inputStream).also { article ->
                                if (contentHash != null) {
                                    cache(article, contentHash)
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    Log.error(ex)
                    null
                }
            }
        }

    /**
     * An article without an HTML document gives ContentError; otherwise the HTML is re-encoded as
     * UTF-8 bytes.
     */
    public fun fetchArticleHtml(publisherId: String, contentHash: String?): NewsNetworkingResult =
        fetchArticleContent(publisherId, contentHash) { articleData ->
            val data = articleData.article.contentHTMLDocument?.toByteArray(Charsets.UTF_8)

            if (data != null) {
                NewsNetworkingResult.Ok(
                    inputStream = data.inputStream(),
                    mimetype = "text/html",
                )
            } else {
                NewsNetworkingResult.ContentError
            }
        }

    /**
     * The article is resolved through the usual caches or network first, then the asset is looked
     * up by path within it.
     */
    public fun fetchArticleAsset(publisherId: String, contentHash: String?, path: String): NewsNetworkingResult =
        fetchArticleContent(publisherId, contentHash) { article ->
            fetchArticleAsset(article.article, path)
        }

    /**
     * URL(url) runs outside any try, so a malformed string throws to the caller instead of
     * returning DownloadError.
     */
    public fun fetchAsset(url: String): NewsNetworkingResult =
        fetchAsset(URL(url), url.mimeType(mimeTypeMap))

    /**
     * The persistent cache is checked first, and a downloaded asset is returned without being
     * stored anywhere by this method.
     */
    private fun fetchAsset(url: URL, mimetype: String): NewsNetworkingResult {
        newsCache?.let {
            runBlockingWithOuterScope {
                it.loadCachedAsset(url)
            }
        }?.let {
            return NewsNetworkingResult.Ok(
                inputStream = ByteArrayInputStream(it.data),
                mimetype = mimetype,
            )
        }

        return try {
            val connection = connectionFromUrl(url)
            val status = connection.responseCode
            if (status >= 300) {
                connection.disconnect()
                return NewsNetworkingResult.HttpError(status)
            }
            val dataStream = ByteArrayOutputStream()
            download(connection.inputStream, dataStream)
            NewsNetworkingResult.Ok(
                inputStream = ByteArrayInputStream(dataStream.toByteArray()),
                mimetype = mimetype,
            )
        } catch (ex: Exception) {
            Log.error(ex)
            NewsNetworkingResult.DownloadError(ex)
        }
    }

    /**
     * Looks up the path in the assets list first, then in the flattened photo galleries. The MIME
     * type comes from the path, not from the download URL. No match gives ContentError, and a
     * malformed URL is caught as DownloadError.
     */
    public fun fetchArticleAsset(article: NewsArticleFeedArticle, path: String): NewsNetworkingResult =
        try {
            (
                article.assets?.find { it.localName == path }?.url?.let { assetUrl ->
                    URL(assetUrl)
                } ?: article.photoGalleries?.flatten()?.find {
                    it.localName == path
                }?.let { photo ->
                    URL(if (photo.canScale) scaledUrlProvider(photo.url) else photo.url)
                }
            )?.let { url ->
                fetchAsset(url, path.mimeType(mimeTypeMap))
            } ?: NewsNetworkingResult.ContentError
        } catch (ex: Exception) {
            Log.error(ex)
            NewsNetworkingResult.DownloadError(ex)
        }

    /**
     * Lets a CronetEngine serve as the connection source; connectionFromUrl then casts its
     * connections to HttpURLConnection.
     */
    public class CronetConnectionProvider(
        private val cronetEngine: CronetEngine,
    ) : NewsNetworkingConnectionProvider {
        override fun openConnection(url: URL): URLConnection = cronetEngine.openConnection(url)
    }
}

/**
 * The input stream is closed even if copying fails, while the output stream is left open for the
 * caller to read.
 */
internal fun download(inputStream: InputStream, outputStream: OutputStream) {
    inputStream.use { it.copyTo(outputStream) }
}

/**
 * The MIME type that the path's or URL's file extension names, or a generic binary type.
 */
internal fun String.mimeType(mimeTypeMap: MimeTypeMap): String =
    MimeTypeMap.getFileExtensionFromUrl(this)
        ?.let { mimeTypeMap.getMimeTypeFromExtension(it.lowercase()) }
        ?: "application/octet-stream"

/**
 * The stored article parsed as a downloaded one would be; null when it is not stored or does not
 * parse.
 */
internal suspend fun NewsCache.loadCachedArticle(
    publisherId: String,
    contentHash: String?,
    newsNetworking: NewsNetworking,
): NewsNetworkingArticleData? =
    readArticle(NewsArticleIdentification(publisherId, contentHash))?.let { cached ->
        runCatching { newsNetworking.parseArticle(cached.data) }.getOrNull()
    }

/**
 * The stored asset of the URL, or else the largest stored size of the same image.
 */
internal suspend fun NewsCache.loadCachedAsset(url: URL): NewsCache.CachedAsset? =
    asset(url) ?: runCatching { largestAssetIgnoringQueryParameters(url) }.getOrNull()
