/*
 * Checks the news feed pipeline against a local HTTP server. NewsFeedProviderImpl downloads a feed
 * through NewsFeedDownloader, parses it into articles and banner ads, stores it with its ETag in a
 * per-URL cache file, and reports the result to its listeners. The merge tests add a JavaScript
 * merge step, either over a feed plus extra merge URLs or over several providers combined as local
 * news. Callbacks are posted to the main looper or run on a single file-system executor, so every
 * wait polls a latch while idling the main looper.
 */
package fi.selbenix.maggio.library.news

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.localnews.FeedsDataProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedsMerger
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsFeedsTest {
    /**
     * front.json mixes an article with a child, a banner ad and an article without publisher_id.
     * sport.json holds a single article.
     */
    private val feeds = mapOf(
        "/front.json" to """{"section": {"name": "Front"}, "articles": [
            {"title": "Storm", "publisher_id": "a1", "content_hash": "h1", "list_layout_style": "big",
             "date": "2026-12-12T10:00:00+02:00", "custom_field": "x",
             "children": [{"title": "Storm live", "publisher_id": "a2"}]},
            {"ad_provider": "richie", "ad_data": {"slot": 1}, "id": "0b6ab2d5-3d43-4c1e-9a4c-0a3c6b3c3f10"},
            {"title": "No id", "list_layout_style": "small"}]}""",
        "/sport.json" to """{"articles": [{"title": "Derby", "publisher_id": "s1", "list_layout_style": "small"}]}""",
    )
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = feeds[exchange.requestURI.path]?.toByteArray()
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                // Every successful response carries the same ETag, which the cache is expected to
                // store.
                exchange.responseHeaders.add("ETag", "\"v1\"")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }
    private val queue = URLDownloadQueue("news_feeds", RuntimeEnvironment.getApplication())
    private val cacheDir = Files.createTempDirectory("feeds").toFile()
    /**
     * One executor fills every file-system role, so cache reads and writes run one at a time in
     * the order they were submitted.
     */
    private val fsExecutor = Executors.newSingleThreadExecutor()

    @After
    fun tearDown() {
        server.stop(0)
        cacheDir.deleteRecursively()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun cacheFile(path: String) = File(cacheDir, "${path.trim('/')}_cache").absolutePath

    /** Wired as NewsFeedProviderFactory wires a tab's feed, with a feed cache file per URL. */
    private fun provider(path: String, mergeCaller: Single<MergeCaller>? = null, cacheName: String = path): NewsFeedProviderImpl {
        val url = url(path)
        // cacheName picks the cache file, so a merged feed can use a file separate from the plain
        // front feed's cache.
        val cache = NewsFeedCache(url, cacheFile(cacheName), fsExecutor, null, url)
        // Executor { it.run() } runs the downloader's callbacks inline on the calling thread.
        return NewsFeedProviderImpl(url, false, false, { false }, { true }) { listener ->
            NewsFeedDownloader(
                queue, queue.urlDownloadFactory.downloadToMemory(URL(url)), cache, listener, mergeCaller,
                Executor { it.run() }, null, url, fsExecutor, fsExecutor, authTokenProvider = { null },
            )
        }
    }

    /**
     * Polls every 20 ms and idles the main looper between polls, so callbacks posted there can
     * count the latch down. Fails after 20 seconds.
     */
    private fun await(latch: CountDownLatch) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!latch.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out", System.currentTimeMillis() < deadline)
        }
    }

    private fun updatedFeed(provider: NewsFeedProviderImpl): NewsFeed? {
        val done = CountDownLatch(1)
        var result: NewsFeed? = null
        provider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
            override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                result = feed
                done.countDown()
            }
        })
        // The listener is attached before update, so the first result cannot be missed.
        provider.update()
        await(done)
        return result
    }

    @Test
    fun feedIsDownloadedParsedCachedAndReadBack() {
        val feed = updatedFeed(provider("/front.json"))!!

        val articles = feed.articles!!
        // The banner ad is not an article, so only two titles remain.
        assertEquals(listOf("Storm", "No id"), articles.map { it.title })
        // Indexes count every item in document order, children included: Storm 0, its child 1, the
        // ad 2, No id 3.
        assertEquals(listOf(0, 3), articles.map { it.originalIndex })
        assertEquals(listOf(1), articles[0].children!!.map { it.originalIndex })
        // Fields the parser does not model are kept in rawValues.
        assertEquals("x", articles[0].rawValues!!["custom_field"])
        // The epoch milliseconds of the +02:00 timestamp given in the feed.
        assertEquals(1797062400000L, articles[0].date!!.time)
        // An article without publisher_id gets a generated, non-empty one.
        assertTrue(articles[1].publisherId.isNotEmpty())
        assertEquals(url("/front.json"), articles[0].children!![0].sourceFeedUrl)
        assertEquals("richie", feed.bannerAds!!.single().adProvider)
        // The visible items are the three top-level entries: both articles and the ad.
        assertEquals(3, feed.visibleItems!!.size)

        val done = CountDownLatch(1)
        // A second cache on the same file reads back what the download stored. It shares the
        // single file-system executor with the download's cache.
        val cache = NewsFeedCache(url("/front.json"), cacheFile("/front.json"), fsExecutor, null, null)
        cache.load(Executor { it.run() }) { done.countDown() }
        await(done)
        assertEquals("\"v1\"", cache.cachedResponseEtag)
        val cached = cache.cachedFeed!!
        // The generated publisher id was stored in the cache, so it matches the one from the
        // download.
        assertEquals(listOf("a1", articles[1].publisherId), cached.articles!!.map { it.publisherId })
        assertTrue(cached.items!![1] is NewsBannerAd)
        assertEquals(url("/front.json"), cached.url)
    }

    @Test
    fun feedIsMergedWithItsMergeUrlsOrKeptAsItIsWhenOneFails() {
        // The script appends the second input's articles to the first feed. The second input
        // arrives as JSON text, which is why it is passed through JSON.parse.
        val script = """function merge(inputs) {
            var feed = inputs[0];
            feed.articles = feed.articles.concat(JSON.parse(inputs[1]).articles);
            return feed;
        }"""
        val factory = MergeCallerFactory(
            Single.just(MergeAssetAccess { name -> script.toByteArray().takeIf { name == "merge.js" } }),
            Schedulers.computation(), URLSingleFactory.make(queue),
        )
        // Each merge path gets its own cache file, so one case never reads a feed cached by the
        // other.
        fun merged(mergePath: String) = updatedFeed(
            provider("/front.json", factory.make(NewsFeedMergeConfiguration("merge.js", 5, listOf(URL(url(mergePath))))), mergePath)
        )!!.articles!!.map { it.title }

        assertEquals(listOf("Storm", "No id", "Derby"), merged("/sport.json"))
        // /missing.json returns 404, so merging fails and the downloaded feed is kept unmerged.
        assertEquals(listOf("Storm", "No id"), merged("/missing.json"))
    }

    @Test
    fun localNewsMergesTheChosenFeedsWithTheMergeFunction() {
        // Puts the second provider's items first and keeps only items with a publisher_id, which
        // drops the ad and the No id article.
        val merger = LocalNewsFeedsMerger {
            "function merge(feeds) { return feeds[1].concat(feeds[0]).filter(function (a) { return a.publisher_id; }); }"
        }
        val local = LocalNewsFeedProvider(
            "local", FeedsDataProvider(listOf(provider("/front.json"), provider("/sport.json"))), merger, null,
        )
        val done = CountDownLatch(1)
        var merged: NewsFeed? = null
        // The second callback argument is the error and is ignored here. On failure the latch
        // still counts down and merged stays null, which fails the assertions below.
        local.update().subscribe { feed, _ ->
            merged = feed
            done.countDown()
        }
        await(done)

        assertEquals(listOf("Derby", "Storm"), merged!!.articles!!.map { it.title })
        assertEquals(listOf("s1", "a1"), merged!!.articles!!.map { it.publisherId })
    }
}
