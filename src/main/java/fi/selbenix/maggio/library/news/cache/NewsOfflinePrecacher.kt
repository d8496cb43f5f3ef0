package fi.selbenix.maggio.library.news.cache

import android.content.Context

import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking

import java.net.URL
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onCompletion

/**
 * A class responsible for remembering which articles have been saved and
 * re-caching the articles when they're updated.
 * 
 * @param savedArticlesSource A closure that provides the saved articles.
 */
internal class NewsOfflinePrecacher(
    context: Context,
    newsCache: NewsCache,
    val newsFeedUrls: Collection<URL>,
    newsNetworking: NewsNetworking,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    savedArticlesSource: () -> Any,
) {
    private val cleaner = NewsOfflineCacheCleaner(newsCache, newsFeedsUpdatesObserver)
    private val savedCacher = SectionSavedArticlesCacher(context, newsCache, newsFeedUrls, newsNetworking, newsFeedsUpdatesObserver, savedArticlesSource)
    
    /**
     * Starts the offline pre-cacher for keeping saved articles offline and to remove old data from feeds.
     */
    fun start() {
        // Both helpers listen to the same observer, which each of them was given at construction.
        cleaner.start()
        savedCacher.start()
    }

    /**
     * Stops the offline pre-cacher. Previously pre-cached data will be kept.
     */
    fun stop() {
        // This stops the shared observer itself, so it also stops for anything else that uses it.
        newsFeedsUpdatesObserver.stop()
        cleaner.stop()
        savedCacher.stop()
    }
}

/**
 * Emits, per feed URL, the identifications of the feed's articles that open in-app,
 * optionally limited to articles flagged for offline use.
 */
fun articleIdsFlow(
    newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    offlinesOnly: Boolean,
): Flow<List<Pair<URL, List<NewsArticleIdentification>>>> {
    // Replay of one lets a late collector receive the latest settled list at once.
    val flow = MutableSharedFlow<List<Pair<URL, List<NewsArticleIdentification>>>>(1)

    // Subscription starts immediately, not on first collect.
    val disposable = newsFeedsUpdatesObserver.getFeedsObservable()
        .map { it.sortedBy { it.url } } // Order feeds by URL
        .map {
            // Feeds lacking a URL or an article list are dropped entirely, and a malformed URL
            // string throws from URL().
            it.mapNotNull { feed ->
                Pair(
                    URL(feed.url ?: return@mapNotNull null),
                    (feed.articles ?: return@mapNotNull null)
                        .filter { it.externalBrowserUrl == null }
                        .let { if (offlinesOnly) it.filter { it.offlineEnabled } else it }
                        .map { NewsArticleIdentification(it.publisherId, it.contentHash) }
                )
            }
        }
    // Skip unchanged results and wait for updates to settle before emitting.
        .distinctUntilChanged()
        .debounce(5, TimeUnit.SECONDS)
        .subscribeBy(onNext = { Scopes.main.launch { flow.emit(it) } })

    // The upstream subscription is disposed only when collection of this flow ends; until a
    // collector completes or is cancelled, the Rx subscription stays live.
    return flow.asSharedFlow().onCompletion { disposable.dispose() }
}
