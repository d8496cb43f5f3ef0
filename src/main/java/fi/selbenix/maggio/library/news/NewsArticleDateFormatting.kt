/*
 * Formats an article's date for display; null means no date text.
 */
package fi.selbenix.maggio.library.news

interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String?
}
