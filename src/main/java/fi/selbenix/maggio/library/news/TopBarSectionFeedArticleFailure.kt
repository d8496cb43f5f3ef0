/*
 * Error callback that logs a warning naming the article whose feed article could not be fetched.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

class TopBarSectionFeedArticleFailure(
        private val article: NewsArticle
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.warn("Failed to fetch article for $article: $it")
    }
}
