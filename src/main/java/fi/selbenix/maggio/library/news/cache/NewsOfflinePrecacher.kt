package fi.selbenix.maggio.library.news.cache

import android.content.Context

import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking

import java.net.URL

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
