/*
 * Produces a NewsFeed asynchronously from several raw feeds. It fetches all feed data, merges it
 * on the CPU pool, optionally transforms it with the local feed id, and then parses it. The result
 * is delivered through a Single returned before any of this work finishes.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.Executor

public class LocalNewsFeedProvider (private val localFeedId: String?, private val feedsDataProvider: FeedsDataProvider, private val feedsMerger: LocalNewsFeedsMerger, private val feedTransformer: FeedTransformer?) {
    private val cpuPoolExecutor: Executor = ExecutorPool.cpuPoolExecutor

    public fun update() : Single<NewsFeed> {
        // Completed once, by a data error, a merge failure or the parse outcome; SingleSubject
        // caches that result for later subscribers.
        val resultSingle = SingleSubject.create<NewsFeed>()
        feedsDataProvider.feedsData().success {feedsData ->
            Log.debug("LocalNews: Received data from ${feedsData.count()} feeds")
            // Merging runs JavaScript, so it is kept off the calling thread
            this.cpuPoolExecutor.execute {
                val feedsMergerResult = feedsMerger.merge(feedsData)

                if (feedsMergerResult != null) {
                    // Without a transformer, the merged JSON is parsed unchanged.
                    var highlightedFeed = feedTransformer?.transform(feedsMergerResult, localFeedId) ?: feedsMergerResult
                    try {
                        val newsFeed = NewsFeedParser.parseNewsFeed(highlightedFeed)
                        resultSingle.onSuccess(newsFeed)
                    } catch (e: Exception) {
                        resultSingle.onError(e)
                    }
                } else {
                    // merge() returns null for no feeds, a missing script, an engine failure or an
                    // empty result.
                    resultSingle.onError(Exception("Unable to merge data from feeds, local feed id: $localFeedId"))
                }

            }
        }.error {
            resultSingle.onError(it)
        }

        return resultSingle
    }
}
