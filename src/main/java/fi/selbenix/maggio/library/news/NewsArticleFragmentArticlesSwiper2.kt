/*
 * Keeps a growing list of swiper entries, starting from one article and appending batches pulled
 * from a NewsArticleSequenceSource as the user nears the end. A small state machine guards
 * loading: reading a batch moves the state to WaitingForMoreEntries so only one fetch runs at a
 * time, and the fetch result moves it to HasEntries. Fetching and removal run as coroutines in the
 * given scope. Changes are reported through sendEvent, with an index-level event first and
 * StateUpdated after.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NewsArticleFragmentArticlesSwiper2(
    val sequenceSource: NewsArticleSequenceSource,
    initialArticle: NewsArticleIdentification,
    val scope: CoroutineScope,
) : NewsArticleFragmentArticles {
    override val sections: List<TocViewEntry> = listOf()
    override fun tabIdForArticle(article: NewsArticle): String? = null
    /**
     * Listener for entry changes; it is a no-op until assigned, so events sent before assignment
     * are lost.
     */
    var sendEvent: (NewsArticleFragmentArticles.Event) -> Unit = {}
    /**
     * The opening entry has an empty topSectionName and no visible article recorded.
     */
    private var state: State = State.Initial(
        entries = listOf(
            NewsArticleFragmentArticles.SwiperEntry.Article(initialArticle, "")
        ),
        latestVisibleArticle = null,
    )

    /**
     * All three states carry the same fields; the variant only tells whether a batch fetch is in
     * flight.
     */
    sealed class State {
        data class Initial(val entries: List<NewsArticleFragmentArticles.SwiperEntry>, val latestVisibleArticle: NewsArticleIdentification?) : State()
        data class WaitingForMoreEntries(val entries: List<NewsArticleFragmentArticles.SwiperEntry>, val latestVisibleArticle: NewsArticleIdentification?) : State()
        data class HasEntries(val entries: List<NewsArticleFragmentArticles.SwiperEntry>, val latestVisibleArticle: NewsArticleIdentification?) : State()
    }

    override fun entries(): List<NewsArticleFragmentArticles.SwiperEntry> {
        return when (val state = this.state) {
            is State.HasEntries -> state.entries
            is State.Initial -> state.entries
            is State.WaitingForMoreEntries -> state.entries
        }
    }

    override fun didShowEntryAt(index: Int) {
        // Prefetch once the shown index is within the last two entries: with 5 entries, showing
        // index 3 or 4 triggers a read.
        if (index >= entries().size - 2) {
            readNextBatch()
        }
    }

    override fun removeEntry(index: Int) {
        scope.launch {
            removeEntryWork(index)
        }
    }

    private fun readNextBatch() {
        when (val state = state) {
            is State.HasEntries -> {
                this.state = State.WaitingForMoreEntries(entries = state.entries, latestVisibleArticle = state.latestVisibleArticle)
            }

            is State.Initial -> {
                this.state = State.WaitingForMoreEntries(entries = state.entries, latestVisibleArticle = state.latestVisibleArticle)
            }

            is State.WaitingForMoreEntries -> {
                // A fetch is already pending; returning here keeps one request at a time.
                return
            }
        }
        scope.launch {
            val articles = sequenceSource.nextBatch()
            fun didIllegalStatefulnessHappen(): Boolean {
                // Checks the live state after nextBatch returns; any state other than
                // WaitingForMoreEntries makes the batch be dropped.
                return when(state) {
                    is State.HasEntries -> true
                    is State.Initial -> true
                    is State.WaitingForMoreEntries -> false
                }
            }
            if (didIllegalStatefulnessHappen()) {
                Log.error("Unexpected state $state")
                return@launch
            }
            // Entries come from the live state, so removals done during the fetch are kept and the
            // batch is appended after them.
            val state = this@NewsArticleFragmentArticlesSwiper2.state as State.WaitingForMoreEntries
            val moreEntries = mutableListOf<NewsArticleFragmentArticles.SwiperEntry>()
            for (article in articles) {
                val publisherId = article.publisherId
                if (publisherId == null) {
                    Log.warn("Got a null publisherId from ASJS, skipping")
                    continue
                }
                val topSectionName = article.topSectionName ?: ""
                moreEntries.add(NewsArticleFragmentArticles.SwiperEntry.Article(
                    article = NewsArticleIdentification(publisherId = publisherId, contentHash = article.contentHash),
                    topSectionName = topSectionName
                ))
                // An ad slot, when present, follows its article directly.
                article.adSlotName?.let { adSlotName ->
                    moreEntries.add(NewsArticleFragmentArticles.SwiperEntry.SlotAd(adSlotName))
                }
            }
            // Example: 3 existing entries plus 2 articles, one with an ad slot, give indexes 3..5;
            // an empty batch gives the empty range 3..2 yet still moves to HasEntries.
            val firstMoreEntriesIndex = state.entries.size
            val newEntries = state.entries + moreEntries
            val newLastEntriesIndex = newEntries.size - 1
            val newState = State.HasEntries(entries = newEntries, latestVisibleArticle = state.latestVisibleArticle)
            // EntriesAdded is sent before the state is replaced, so entries() still returns the
            // old list while listeners handle it.
            sendEvent(NewsArticleFragmentArticles.Event.EntriesAdded(
                indexes = firstMoreEntriesIndex..newLastEntriesIndex
            ))
            this@NewsArticleFragmentArticlesSwiper2.state = newState
            sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
        }
    }

    private fun removeEntryWork(index: Int) {
        val newEntries = entries().toMutableList()
        // removeAt throws if index is outside the current list.
        newEntries.removeAt(index)
        sendEvent(NewsArticleFragmentArticles.Event.EntryRemoved(index))
        // Keeps the current state variant, so removing while waiting neither cancels nor restarts
        // a pending fetch.
        when (state) {
            is State.HasEntries -> {
                this@NewsArticleFragmentArticlesSwiper2.state =
                    State.HasEntries(
                        entries = newEntries,
                        latestVisibleArticle = (this.state as State.HasEntries).latestVisibleArticle
                    )
            }

            is State.Initial -> {
                this@NewsArticleFragmentArticlesSwiper2.state =
                    State.Initial(
                        entries = newEntries,
                        latestVisibleArticle = (this.state as State.Initial).latestVisibleArticle
                    )
            }

            is State.WaitingForMoreEntries -> {
                this@NewsArticleFragmentArticlesSwiper2.state =
                    State.WaitingForMoreEntries(
                        entries = newEntries,
                        latestVisibleArticle = (this.state as State.WaitingForMoreEntries).latestVisibleArticle
                    )
            }
        }
        sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
    }
}
