/*
 * Supplies an article opener on request, or null when none is available.
 */
package fi.selbenix.maggio.library.news

interface NewsArticleOpenerFactory {
    fun newArticleOpener(): NewsArticleOpener?
}
