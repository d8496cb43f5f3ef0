/*
 * Builds an article's date line: the publication date alone, or both dates joined through a
 * localized placeholder when the updated date formats differently.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

class NewsArticleDateFormatter(
    val dateFormatter: DateFormatter
) : NewsArticleDateFormatting {
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    override fun formatDate(article: NewsArticle): String? {
        var formattedArticleDate = dateFormatter.getFormattedDate(article.date)
        val formattedArticleUpdatedDate = dateFormatter.getFormattedDate(article.updatedDate)

        // Formatted strings are compared, so an update that formats the same as publication adds
        // nothing; if either formats to null, the publication result, possibly null, is returned.
        if (formattedArticleDate != null &&
            formattedArticleUpdatedDate != null &&
            formattedArticleDate != formattedArticleUpdatedDate
        ) {
            formattedArticleDate = localeContext.getString(
                R.string.ui_article_news_updated_data_placeholder,
                formattedArticleDate,
                formattedArticleUpdatedDate
            )
        }

        return formattedArticleDate
    }
}
