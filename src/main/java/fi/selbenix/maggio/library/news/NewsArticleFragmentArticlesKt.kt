@file:JvmName("NewsArticleFragmentArticlesKt")

package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider

suspend fun articleFeedArticle(article: NewsArticleFragmentArticles.SwiperEntry.Article): NewsArticleFeedArticle {
    // The `!!` throws if networking resolves to a null value; the caller must expect that failure.
    val networking = Provider.asyncSingle { newsNetworking.single }.valueOrThrow().value!!
    return networking.articleFeedArticle(article.article.publisherId, article.article.contentHash)
            .map { it.article }
            .valueOrThrow()
}

// Counts every swiper entry, so the result is a position in the swiper.
fun NewsArticleFragmentArticles.articleIndex(predicate: (NewsArticleIdentification) -> Boolean): Int? {
    // Starts at -1 so the first entry gets index 0; slot ads advance the count too.
    var position = -1
    for (entry in entries()) {
        if (entry is NewsArticleFragmentArticles.SwiperEntry.Article) {
            position += 1
            if (predicate(entry.article)) {
                return position
            }
            continue
        } else if (entry is NewsArticleFragmentArticles.SwiperEntry.SlotAd) {
            // Slot ads take a position in the swiper but are never matched. For entries
            // [A, B, ad, C], B gives 1 and C gives 3.
            position += 1
        }
    }
    return null
}

fun NewsArticleFragmentArticles.articleIndex(articleId: NewsArticleIdentification) =
        articleIndex { it == articleId }

/**
 * Returns null for slot ads without touching networking.
 */
suspend fun NewsArticleFragmentArticles.SwiperEntry.articleFeedArticle(): NewsArticleFeedArticle? {
    val article = this.article
    return if (article != null) {
        articleFeedArticle(article)
    } else {
        null
    }
}

/**
 * This `when` covers every subtype of the sealed class, so adding a new SwiperEntry type must
 * update it.
 */
val NewsArticleFragmentArticles.SwiperEntry.article: NewsArticleFragmentArticles.SwiperEntry.Article?
    get() = when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> this
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
    }

/**
 * Matches on publisherId and contentHash only, so other fields of the article may differ.
 */
fun NewsArticleFragmentArticles.articleIndex(article: NewsArticle) =
        articleIndex { it.publisherId == article.publisherId && it.contentHash == article.contentHash }

val NewsArticleFragmentArticles.SwiperEntry.slotAd: String?
    get() = when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> null
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> this.slotName
    }

val NewsArticleFragmentArticles.SwiperEntry.isSlotAd: Boolean
    get() = this.slotAd != null
