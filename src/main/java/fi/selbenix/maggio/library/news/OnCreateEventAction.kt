/*
 * Translates article-list events into swiper controller events: EntriesAdded keeps its indexes,
 * EntryRemoved its index, and StateUpdated becomes the swiper's data-free StateUpdated.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.swiper.SwiperViewController

internal class OnCreateEventAction(
    private val swiperController: SwiperViewController,
    private val newsPagerAdapter: NewsPagerAdapter
) : Function1<NewsArticleFragmentArticles.Event, Unit> {

    override fun invoke(event: NewsArticleFragmentArticles.Event) {
        val swiperEvent = when (event) {
            is NewsArticleFragmentArticles.Event.EntriesAdded -> {
                SwiperViewController.Event.EntriesAdded(event.indexes)
            }
            is NewsArticleFragmentArticles.Event.EntryRemoved -> {
                SwiperViewController.Event.EntryRemoved(event.index)
            }
            is NewsArticleFragmentArticles.Event.StateUpdated -> {
                SwiperViewController.Event.StateUpdated
            }
        }
        swiperController.handleEvent(swiperEvent)
        // Ads are refreshed only after entries are added, and only once the swiper has handled
        // them; removals and state updates leave ads untouched.
        if (swiperEvent is SwiperViewController.Event.EntriesAdded) {
            newsPagerAdapter.updateAds()
        }
    }
}
