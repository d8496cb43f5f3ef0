package fi.selbenix.maggio.library.news

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Forwards every feed update from the most recent search's provider as a SearchResult; that
 * provider is also the one kept for refresh.
 */
internal class SearchNewsInteractor(
    urlTemplate: String,
    private val id: String?,
) : NewsFeedProviderImpl.NewsFeedUpdateListener {

    data class SearchResult(val feed: NewsFeed?)

    private var currentSearchResultFeedProvider: NewsFeedProviderImpl? = null
    private val urlProvider = SearchFeedURLProvider(urlTemplate)
    private val feedProviderFactory = NewsFeedProviderFactoryHolder.factory
    private val searchResultSubject: PublishSubject<SearchResult> = PublishSubject.create()

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        // A PublishSubject keeps no history, so subscribers only see results emitted after they
        // subscribe.
        searchResultSubject.onNext(SearchResult(newsFeed))
    }

    fun getContentAvailable(): Observable<SearchResult> {
        return searchResultSubject
    }

    fun refresh() {
        currentSearchResultFeedProvider?.update()
    }

    fun update(text: String) {
        val url = urlProvider.getUrl(text) ?: return
        // A null URL or missing factory leaves the previous search provider in place, so refresh
        // keeps reloading the old query.
        val feedProvider = feedProviderFactory?.getTemporalFeedProvider(url, id) ?: return

        // The previous query's provider is unsubscribed, so its late results are not taken as
        // results of this query.
        currentSearchResultFeedProvider?.removeListener(this)
        feedProvider.addListener(this)
        feedProvider.update()
        currentSearchResultFeedProvider = feedProvider
    }
}
