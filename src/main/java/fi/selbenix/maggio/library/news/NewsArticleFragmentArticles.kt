/*
 * Describes an ordered list of swiper entries, where each entry is an article or an ad slot. The
 * list can be read, can have entries removed and can be told which entry was shown. Event values
 * describe index ranges that were added, a removed index or a state update.
 */
package fi.selbenix.maggio.library.news

interface NewsArticleFragmentArticles {
    sealed class Event {
        data class EntriesAdded(val indexes: IntRange) : Event()
        data class EntryRemoved(val index: Int) : Event()
        object StateUpdated : Event()
    }

    val sections: List<TocViewEntry>?

    sealed class SwiperEntry {
        // Holds only an ad slot name, yet the articleIndex helpers still count it as a swiper
        // position.
        data class SlotAd(val slotName: String) : SwiperEntry()
        data class Article(val article: NewsArticleIdentification, val topSectionName: String) : SwiperEntry()
    }

    fun entries(): List<SwiperEntry>

    fun removeEntry(index: Int)
    fun tabIdForArticle(article: NewsArticle): String?
    fun didShowEntryAt(index: Int)
}
