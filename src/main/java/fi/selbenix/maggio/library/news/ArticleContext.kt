package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * The article that was showing when sign-in or registration left it, so that the return can
 * reopen it.
 */
class ArticleContext(private val article: NewsArticleIdentification, val source: NavigationSource) {
    /**
     * Only the publisher id of the article is exposed.
     */
    val publisherId: String
        get() = article.publisherId
}
