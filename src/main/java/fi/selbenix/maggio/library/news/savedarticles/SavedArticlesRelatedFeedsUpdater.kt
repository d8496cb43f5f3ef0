/*
 * Refreshes the news feeds of selected tabs whenever the saved-article set changes. Changes are
 * debounced, then every matching tab's feed provider is asked to update.
 */
package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    private val tabIds: List<String> = listOf("saved"),
    savedArticlesObserver: Observable<Set<String>>,
) {
    private val disposeBag = CompositeDisposable()

    init {
        // Because of the debounce, a burst of saves or removals within 500 ms triggers a single
        // refresh after the last change.
        savedArticlesObserver
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeBy { updateFeeds() }
            .disposeIn(disposeBag)
    }

    private fun updateFeeds() {
        val relatedNewsFeedConfigurations = userProfile.tabConfigurationsFilteredWithTabGroups?.filter {
            tabIds.contains(it.identifier)
        }.orEmpty()

        for (configuration in relatedNewsFeedConfigurations) {
            // Tabs without a feed config are skipped, and no update happens if no provider factory
            // is set.
            val newsFeedConfig = configuration.newsFeedConfig ?: continue
            NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(newsFeedConfig)?.update()
        }
    }
}
