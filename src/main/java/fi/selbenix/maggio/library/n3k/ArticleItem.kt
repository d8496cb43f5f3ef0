/*
 * Pairs an article's feed info with its display item, building the article's identification anew
 * on each access.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticleIdentification

/** Combines an [ArticleInfo] and a [DisplayItem] */
data class ArticleItem(
    val articleInfo: ArticleInfo,
    val displayItem: DisplayItem
) {
    val articleId: NewsArticleIdentification
        get() = NewsArticleIdentification(articleInfo.article)
}
