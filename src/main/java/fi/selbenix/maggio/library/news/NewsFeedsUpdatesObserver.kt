/*
 * Emits the list of currently cached feeds whenever any watched provider delivers a non-null feed.
 * The watched providers come from the filtered tab configurations plus the locally added feed ids.
 * This set is rebuilt at construction and again each time the local id list changes. Consumers
 * read the results through getFeedsObservable.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class NewsFeedsUpdatesObserver(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences
) {

    private val newsFeedProviders = ArrayList<NewsFeedProviderImpl>()
    /**
     * A PublishSubject does not replay, so a subscriber only sees lists emitted after it
     * subscribes.
     */
    private val feedsPublisher = PublishSubject.create<List<NewsFeed>>()

    private val localNewsFeedIdListManager = LocalNewsFeedIdListManager(sharedPreferences)

    private val newsProviderListener = object : NewsFeedProviderImpl.NewsFeedUpdateListener {
        override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
            // Null results do not trigger an emission.
            if (feed != null) {
                this@NewsFeedsUpdatesObserver.onFeedsUpdated()
            }
        }
    }

    private val disposeBag = CompositeDisposable()

    init {
        localNewsFeedIdListManager.getUpdatedIdsObservable().subscribeBy(
            onNext = {
                updateFeedsListener()
            }
        ).disposeIn(disposeBag)

        updateFeedsListener()
    }

    private fun onFeedsUpdated() {
        val feeds = ArrayList<NewsFeed>()
        // Feeds keep the providers' order, and providers with no feed yet are left out.
        for (provider in newsFeedProviders) {
            provider.feed?.let {
                feeds.add(it)
            }
        }
        feedsPublisher.onNext(feeds)
    }


    private fun updateFeedsListener() {
        // Detaching first stops old providers from triggering emissions after the set is rebuilt.
        for (provider in newsFeedProviders) {
            provider.removeListener(newsProviderListener)
        }
        newsFeedProviders.clear()

        // When the filtered list is null, concatenatedFeeds stays null, so local ids are ignored
        // too and no providers are watched.
        val concatenatedFeeds = userProfile.tabConfigurationsFilteredWithTabGroups?.toMutableList()

        val localNewsFeedsIds = localNewsFeedIdListManager.ids
        concatenatedFeeds?.addAll(localNewsFeedsIds.mapNotNull { id ->
            userProfile.tabConfigurations?.firstOrNull { it.identifier == id }
        })

        // Tabs with no feed config, or with no factory or provider, are skipped.
        concatenatedFeeds.orEmpty().forEach { it ->
            it.newsFeedConfig?.let { config ->
                NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(config)
                    ?.let { newsFeedProviders.add(it) }
            }
        }

        for (provider in newsFeedProviders) {
            provider.addListener(newsProviderListener)
        }
    }

    fun getFeedsObservable(): Observable<List<NewsFeed>> {
        return feedsPublisher
    }

    /**
     * Only the id-change subscription is disposed; listeners stay attached to the providers.
     */
    fun stop() {
        disposeBag.dispose()
    }
}
