/*
 * Logs a warning naming the article and the error when its fetch fails.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

class LogArticleFetchFailure(val article: NewsArticle) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.warn("Failed to fetch article for $article: $error")
    }
}
