/*
 * Forwards an article string to the saved articles service's toggleArticle, so it can be passed
 * around as a callback.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

internal class ToggleArticleCallback(
    private val savedArticlesService: SavedArticlesService
) : (String) -> Unit {
    override fun invoke(article: String) {
        savedArticlesService.toggleArticle(article)
    }
}
