/*
 * Turns a list of feed providers into one Single of loaded feed contents.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import io.reactivex.Single

class FeedsDataProvider constructor(private val providers: List<NewsFeedProviderImpl>) {
    /**
     * Keeps only the tracker from the latest call; each feedsData call replaces it with a new one.
     */
    private var tracker: FeedsUpdateTracker? = null

    fun feedsData(): Single<List<String>> {
        return FeedsUpdateTracker(providers).also { this.tracker = it }.update()
    }
}
