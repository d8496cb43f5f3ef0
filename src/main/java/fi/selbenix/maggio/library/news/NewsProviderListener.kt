/*
 * Acts as a one-shot countdown: each feed update removes its URL, and once none remain it runs the
 * completion once on the main thread and then detaches from every provider.
 */
package fi.selbenix.maggio.library.news

internal class NewsProviderListener(
    urls: ArrayList<String>,
    private val newsFeedsUpdater: NewsFeedsUpdater,
    private val onFeedsUpdated: () -> Unit,
    private val newsFeedProviders: ArrayList<NewsFeedProviderImpl>
) : NewsFeedProviderImpl.NewsFeedUpdateListener {

    var completionCalled = false
    /**
     * This is a copy, so the caller's list is not changed.
     */
    var urlsToUpdate: MutableList<String> = urls.toMutableList()

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // Only one occurrence is removed, so a URL listed twice needs two updates.
        urlsToUpdate.remove(url)
        if (urlsToUpdate.isEmpty()) {
            newsFeedsUpdater.mainThreadExecutor.execute {
                // Further callbacks can arrive after the list is empty; this flag keeps the
                // completion to a single run.
                if (!completionCalled) {
                    completionCalled = true

                    onFeedsUpdated.invoke()
                    for (feedProvider in newsFeedProviders) {
                        feedProvider.removeListener(this)
                    }
                }
            }
        }
    }
}
